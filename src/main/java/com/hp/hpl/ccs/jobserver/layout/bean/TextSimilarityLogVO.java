/*
 * Wraps a similarity log with the score matrix that produced it and turns that matrix into a
 * printable table. Setting the matrix stores it, records its text form as UTF-8 bytes through
 * setScore, and rebuilds the scores table from that text and the comma-separated feed item ids.
 * The remaining fields are plain state held for whoever reads this object.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.model.TextSimilarityLog;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

public class TextSimilarityLogVO extends TextSimilarityLog{

    private static final long serialVersionUID = 8043538235871829728L;
    
    private RealMatrix realMatrix;
    private Long taskId;
    
    public static final String SCORE_TITLE = "Score";
    public static final String SCORE_PREFIX = "OpenMapRealMatrix";
    
    /**
     * Table of strings: first row is the header, each later row is one matrix row labelled with
     * its feed item id.
     */
    private List<List<String>> scores;
    
	private ReportComponent reportComponent;
    
    private long startTime;
	
	private long endTime;
	
	public ReportComponent getReportComponent() {
		return reportComponent;
	}
	
	public void setReportComponent(ReportComponent reportComponent) {
		this.reportComponent = reportComponent;
	}

	/**
	 * Starts as true and changes only through setNeedLog.
	 */
	private boolean isNeedLog = true;
    
    public RealMatrix getRealMatrix() {
        return realMatrix;
    }
    
    public void setRealMatrix(RealMatrix realMatrix) {
        this.realMatrix = realMatrix;
        
        // A null matrix is stored as null, but the previous score bytes and scores table are left
        // as they were.
        if (realMatrix != null) {
            try {
                setScore(realMatrix.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            // build a score table: a header row of feed item ids, then one row per matrix row
            String scoreStr = getRealMatrix().toString();
            if (!StringHelper.isEmpty(scoreStr)) {
                List<List<String>> scoreList = new ArrayList<List<String>>();

                // The feed item id list must be set first and hold at least one id per matrix row,
                // since ids label both columns and rows.
                String[] feedItemIdArray = getFeedItemIdList().split(",");
                List<String> eachScoreLine = new ArrayList<String>();
                eachScoreLine.add(SCORE_TITLE);
                for (int i = 0; i < feedItemIdArray.length; i++) {
                    eachScoreLine.add(feedItemIdArray[i]);
                }
                scoreList.add(eachScoreLine);
                
                // With commons-math text "OpenMapRealMatrix{{1.0,0.5},{0.5,1.0}}", cutting the
                // prefix leaves "{{1.0,0.5},{0.5,1.0}}" and trimming two characters per end leaves
                // "1.0,0.5},{0.5,1.0".
                scoreStr = scoreStr.substring(scoreStr.indexOf(SCORE_PREFIX) + SCORE_PREFIX.length());
                scoreStr = scoreStr.substring(2, scoreStr.length() - 2);
                
                // That string splits into "1.0,0.5" and "0.5,1.0"; with ids "7,9" the rows become
                // [7,1.0,0.5] and [9,0.5,1.0].
                String[] scoreMatrix = scoreStr.split("\\},\\{");
                if (scoreMatrix != null && scoreMatrix.length > 0) {
                    for (int i = 0; i < scoreMatrix.length; i++) {
                        eachScoreLine = new ArrayList<String>();
                        eachScoreLine.add(feedItemIdArray[i]);
                        
                        String scoreArrayStr = scoreMatrix[i];
                        String[] scoreArray = scoreArrayStr.split(",");
                        
                        for (int j = 0; j < scoreArray.length; j++) {
                            eachScoreLine.add(scoreArray[j]);
                        }
                        scoreList.add(eachScoreLine);
                    }
                }
                
                // Replaces any earlier table rather than adding to it.
                setScores(scoreList);
            }

        }        
    }
    
    public Long getTaskId() {
        return taskId;
    }
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
    public List<List<String>> getScores() {
        return scores;
    }
    public void setScores(List<List<String>> scores) {
        this.scores = scores;
    }

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
    
	public boolean isNeedLog() {
		return isNeedLog;
	}

	public void setNeedLog(boolean isNeedLog) {
		this.isNeedLog = isNeedLog;
	}

}
