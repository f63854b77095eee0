/*
 * Extends an article selection step with a score matrix, a task id, a report component, start and
 * end times and a logging flag. setRealMatrix does the real work. It stores the matrix, saves its
 * string form as UTF-8 score bytes, then parses that string into a table. The table's first row is
 * the Score title followed by the comma-separated entries of getArticleIn. Each later row is one
 * of those entries followed by that matrix row's values. getArticleIn must be set before
 * setRealMatrix; otherwise the table is left as it was.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.model.ArticleSelectionStep;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

public class ArticleSelectionStepVO extends ArticleSelectionStep {
    
    private static final long serialVersionUID = 8043538235871829728L;
    /**
     * Set only through setRealMatrix, which also fills the score bytes and the scores table from
     * it.
     */
    private RealMatrix realMatrix;
    
    private Long taskId;
    
    
    
    public final static String SCORE_TITLE = "Score";
    public final static String SCORE_PREFIX = "OpenMapRealMatrix";
    
    
   
    
    /**
     * Score table built by setRealMatrix: a header row, then one row per matrix row, each starting
     * with its label.
     */
    private List<List<String>> scores;
    
    
    
    private ReportComponent reportComponent;
    
    public ReportComponent getReportComponent() {
        return reportComponent;
    }

    public void setReportComponent(ReportComponent reportComponent) {
        this.reportComponent = reportComponent;
    }
    
    
    private long startTime;
    private long endTime;
    

    /**
     * Defaults to true until a caller turns logging off.
     */
    private boolean isNeedLog = true;
    
    
    public RealMatrix getRealMatrix() {
        return realMatrix;
    }
    /**
     * Parses the matrix's string form rather than reading its entries, so it relies on that text
     * beginning with the OpenMapRealMatrix prefix and using brace-wrapped, comma-separated rows.
     */
    public void setRealMatrix(RealMatrix realMatrix) {
        this.realMatrix = realMatrix;
        //对评分矩阵进行处理
        if(realMatrix != null){
            try {
                // UTF-8 is always supported by the Java platform, so the catch only prints a stack
                // trace.
                setScore(realMatrix.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            
            String scoreStr = getRealMatrix().toString();
            if(StringHelper.isEmpty(scoreStr)){
                return;
            }
            
            // With no article entries there are no row labels, so the score bytes are saved but
            // the table is not built.
            if(getArticleIn() == null || getArticleIn().length < 1){
                return;
            }
            List<List<String>> scoreList = new ArrayList<List<String>>();
            String[] feedItemIdArray = new String(getArticleIn()).split(",");
            
            //拼装第一行数据
            List<String> eachScoreLine = new ArrayList<String>();
            eachScoreLine.add(SCORE_TITLE);
            for(int i = 0; i < feedItemIdArray.length; i++)
                eachScoreLine.add(feedItemIdArray[i]);
            scoreList.add(eachScoreLine);
            
            // Drops everything up to and including the prefix, e.g.
            // "OpenMapRealMatrix{{0.1,0.2},{0.3,0.4}}" becomes "{{0.1,0.2},{0.3,0.4}}".
            scoreStr = scoreStr.substring(scoreStr.indexOf(SCORE_PREFIX) + SCORE_PREFIX.length());
            //{{0.0,0.0}}
            //去掉开头的 {{ 和结尾的 }}
            scoreStr = scoreStr.substring(2,scoreStr.length()-2);
            // Splits on the literal "},{" between rows, giving ["0.1,0.2", "0.3,0.4"] for the
            // example.
            String[] scoreMatrix = scoreStr.split("\\},\\{");
            /**按照数组的方式解析这个String数组*/
            
            if(scoreMatrix != null && scoreMatrix.length > 0){
                for(int i = 0 ; i < scoreMatrix.length; i ++){
                    eachScoreLine = new ArrayList<String>();
                    // Row i is labelled with the i-th article entry, so there must be at least as
                    // many entries as matrix rows, or this index throws.
                    eachScoreLine.add(feedItemIdArray[i]);
                    String scoreArrayStr = scoreMatrix[i];
                    String[] scoreArray = scoreArrayStr.split(",");
                    for(int j = 0 ; j< scoreArray.length; j++){
                        eachScoreLine.add(scoreArray[j]);
                    }
                    scoreList.add(eachScoreLine);
                }
            }
            setScores(scoreList);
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
