package com.hp.hpl.ccs.jobserver.layout.util;

import Jama.Matrix;

import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.CharSequenceLowercase;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.pipe.TokenSequenceRemoveStopwords;
import cc.mallet.pipe.iterator.StringArrayIterator;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureSequence;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelSequence;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.bean.DuplcateArticleCheckVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.model.TaskArticle;
import com.hp.hpl.helper.misc.DateHelper;
import com.hpl.hp.scorepropagation.ScorePropagationMatrixFunction;
import com.hpl.hp.similaritygraph.JaccardSimilarity;
import com.hpl.hp.textprocessing.VectorGenerator;
import com.hpl.hp.textprocessing.recognizers.StopwordRecognizer;
import com.hpl.hp.topicmodel.ExtendedParallelTopicModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * The Class TextSimilarityUtil.
 */
public class TextSimilarityUtil {
	
	/** The Constant log. */
	private static final Log log = LogFactory.getLog(TextSimilarityUtil.class);

	/** The Constant THRESHOLD. */
	public static final double THRESHOLD = 0.8;
	
	/** The Constant THRESHOLD_WITH_OLD_ARTICLES. */
	public static final double THRESHOLD_WITH_OLD_ARTICLES = Double.parseDouble(ConfigProperties.getInstance().getString("jobserver.textSimilarity.oldArticles", "0.5"));
	
	/** The Constant THRESHOLD_WITH_TODAY_ARTICLES. */
	public static final double THRESHOLD_WITH_TODAY_ARTICLES = Double.parseDouble(ConfigProperties.getInstance().getString("jobserver.textSimilarity.todayArticles",  "0.15"));
	
	/** The Constant THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES. */
	public static final double THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES =  Double.parseDouble(ConfigProperties.getInstance().getString("jobserver.textSimilarity.relevantSubResourceArticles", "0.5"));
	
	/** The Constant IS_USE_TOPIC. */
	public static boolean IS_USE_TOPIC = true;
	
	/** The token sequence remove stopwords. */
	public static TokenSequenceRemoveStopwords tokenSequenceRemoveStopwords = null;

	/** The Constant CATEGORY_OLD. */
	public static final int CATEGORY_OLD = 1;
	
	/** The Constant CATEGORY_RELEVANT. */
	public static final int CATEGORY_RELEVANT = 2;
	
	/** The Constant CATEGORY_CANDIDATE. */
	public static final int CATEGORY_CANDIDATE = 3;
	
	static {
		// An absent or empty value, or one other than true or false, leaves IS_USE_TOPIC true. The
		// assignment below then overrides any result.
		if(StringUtils.isEmpty(ConfigProperties.getInstance().getString("jobserver.textSimilarity.useTopic"))){
			IS_USE_TOPIC = true;
		}
		else{
			String flag = ConfigProperties.getInstance().getString("jobserver.textSimilarity.useTopic");
			if(flag.equalsIgnoreCase("true")){
				IS_USE_TOPIC = true;
			}
			else if(flag.equalsIgnoreCase("false")){
				IS_USE_TOPIC = false;
			}
		}
		
		//topic based computation is disabled regardless of the configuration
		IS_USE_TOPIC = false;
		
		try {
			
			// If the resource URI cannot be formed, the error is only printed and
			// tokenSequenceRemoveStopwords stays null. computeTopicsByContent places that field in
			// its pipe list.
			tokenSequenceRemoveStopwords = new TokenSequenceRemoveStopwords(new File(TextSimilarityUtil.class.getClassLoader().getResource("resources/common_stopwords.txt").toURI()), "UTF-8", false, false, false);			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}			
	}
	
	/** The Constant duplicateWithOldSet. */
	private static final Set<Long> duplicateWithOldSet = new HashSet<Long>();
	
	/** The Constant duplicateWithRelSet. */
	private static final Set<Long> duplicateWithRelSet = new HashSet<Long>();
	
	/** The Constant duplicateWithCanSet. */
	private static final Set<Long> duplicateWithCanSet = new HashSet<Long>();
	
	/** The Constant duplicateTitleWithOldSet. */
	private static final Set<Long> duplicateTitleWithOldSet = new HashSet<Long>();
	
	/** The Constant duplicateTitleWithRelSet. */
	private static final Set<Long> duplicateTitleWithRelSet = new HashSet<Long>();
	
	/** The Constant duplicateTitleWithCanSet. */
	private static final Set<Long> duplicateTitleWithCanSet = new HashSet<Long>();

	/**
	 * Checks if is duplicate.
	 *
	 * @param fileContents the file contents
	 * @param threshold the threshold
	 * @param logVo the log vo
	 * @return true, if is duplicate
	 */
	public static boolean isDuplicate(String[] fileContents, double threshold, TextSimilarityLogVO logVo){
		log.info("[isDuplicate]threshold->"+threshold);    	
    	// Fewer than two contents cannot form a pair, so there is no duplicate.
    	if(fileContents==null || fileContents.length<2) return false;
    	
    	RealMatrix realMatrix = null;
    	if(IS_USE_TOPIC){
        	realMatrix = computeTopicsByContent(fileContents);    		
    	}
    	else{
        	realMatrix = computeTermsByContent(fileContents);    		
    	}
		logVo.setRealMatrix(realMatrix);
		logVo.setCreateDatetime(DateHelper.now());
    	
    	if(realMatrix!=null)
		for (int i = 1; i < realMatrix.getColumnDimension(); i++){
			if(threshold <=realMatrix.getEntry(0, i)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Find duplicate index.
	 *
	 * @param fileContents the file contents
	 * @param threshold the threshold
	 * @param logVo the log vo
	 * @return the int
	 */
	public static int findDuplicateIndex(String[] fileContents, double threshold, TextSimilarityLogVO logVo){
		log.info("[findDuplicateIndex]threshold->"+threshold);    	
    	if(fileContents==null || fileContents.length<2) return -1;
 	
    	RealMatrix realMatrix = null;
    	if(IS_USE_TOPIC){
        	realMatrix = computeTopicsByContent(fileContents);    		
    	}
    	else{
        	realMatrix = computeTermsByContent(fileContents);    		
    	}
		logVo.setRealMatrix(realMatrix);
		logVo.setCreateDatetime(DateHelper.now());
    	
    	if(realMatrix!=null)
		for (int i = 1; i < realMatrix.getColumnDimension(); i++){
			if(threshold <=realMatrix.getEntry(0, i)){
				return i;
			}
		}
		
		return -1;
	}	
	
	/**
	 * Compute terms.
	 *
	 * @param filePaths the file paths
	 * @return the real matrix
	 */
	public static RealMatrix computeTerms(String[] filePaths){
    	if(filePaths==null || filePaths.length==0) return null;
    	Map<String, Reader > documents = new LinkedHashMap<String, Reader >();
		StopwordRecognizer stopwordRecognizer = null;
		try {
			stopwordRecognizer = new StopwordRecognizer();
			stopwordRecognizer.ReadStopWords();
			VectorGenerator vectorGenerator = new VectorGenerator();

			for (String filePath : filePaths) {
				// Paths are keys, so a repeated path keeps one entry holding the last reader
				// opened. Its position follows the first occurrence.
				documents.put(filePath, new FileReader(filePath));
			}

			vectorGenerator.generateVector(documents);
			
			RealMatrix matrix1 = vectorGenerator.getMatrix();
			double[][] matrixcopy = new double[matrix1.getRowDimension()][matrix1.getColumnDimension()];
			matrixcopy = matrix1.getData();
			Matrix A =Matrix.constructWithCopy(matrixcopy);
			
			JaccardSimilarity jaccardSimilarity = new JaccardSimilarity();
			RealMatrix convertapp= new Array2DRowRealMatrix(A.getArray());
			// Callers read the result as an article-by-article matrix whose indices follow the
			// document order.
			RealMatrix jaccardsimilarity = jaccardSimilarity.transform(convertapp);
			
			return jaccardsimilarity;
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
    }
	
	/**
	 * Compute terms by content.
	 *
	 * @param fileContents the file contents
	 * @return the real matrix
	 */
	public static RealMatrix computeTermsByContent(String[] fileContents){
    	if(fileContents==null || fileContents.length==0) return null;
    	Map<String, Reader > documents = new LinkedHashMap<String, Reader >();
		StopwordRecognizer stopwordRecognizer = null;
		try {
			stopwordRecognizer = new StopwordRecognizer();
			stopwordRecognizer.ReadStopWords();
			VectorGenerator vectorGenerator = new VectorGenerator();

			int i = 0;
			for (String fileContent : fileContents) {
				if(fileContent!=null) {
					// Null entries are skipped without consuming a key, so matrix index k is the
					// k-th non-null content, not fileContents[k]. LinkedHashMap keeps the
					// documents in input order.
					documents.put("D" + (i++), new StringReader(fileContent));
				}
			}
			
			// All-null input yields null, as does any exception below, which is only printed.
			if(documents.size() < 1) return null;
			
			vectorGenerator.generateVector(documents);
			
			RealMatrix matrix1 = vectorGenerator.getMatrix();
			
			if(matrix1 == null) return null;
			
			double[][] matrixcopy = new double[matrix1.getRowDimension()][matrix1.getColumnDimension()];
			matrixcopy = matrix1.getData();
			Matrix A =Matrix.constructWithCopy(matrixcopy);
			
			JaccardSimilarity jaccardSimilarity = new JaccardSimilarity();
			RealMatrix convertapp= new Array2DRowRealMatrix(A.getArray());
			RealMatrix jaccardsimilarity = jaccardSimilarity.transform(convertapp);
			
			return jaccardsimilarity;
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
    }
    
    /**
     * Test.
     *
     * @param filePaths the file paths
     */
    public static void test(String[] filePaths)
    {
    	
		StopwordRecognizer stopwordRecognizer = null;
		try {
			stopwordRecognizer = new StopwordRecognizer();
			stopwordRecognizer.ReadStopWords();
			VectorGenerator vectorGenerator = new VectorGenerator();
			Map<String, Reader > documents = new LinkedHashMap<String, Reader >();
						
			
			String[] contents = new String[filePaths.length];
			int i=0;
			for (String fileContent : filePaths) {
				try {
					contents[i] = FileUtils.readFileToString(new File(fileContent), "UTF-8");
					// The key and index advance only on a successful read, so an unreadable file
					// leaves no gap.
					documents.put("" + i, new StringReader(contents[i]));
					i++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			vectorGenerator.generateVector(documents);
			
			RealMatrix matrix1 = vectorGenerator.getMatrix();
			double[][] matrixcopy = new double[matrix1.getRowDimension()][matrix1.getColumnDimension()];
			matrixcopy = matrix1.getData();
			Matrix A =Matrix.constructWithCopy(matrixcopy);
			
			JaccardSimilarity jaccardSimilarity = new JaccardSimilarity();
			RealMatrix convertapp= new Array2DRowRealMatrix(A.getArray());
			jaccardSimilarity.transform(convertapp);
		} catch (Exception e) {
			
		}
	
		
    }
	
	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		String[] filePaths = new String[3];
		filePaths[0] = "e:/1.txt";
		filePaths[1] = "e:/2.txt";
		filePaths[2] = "e:/3.txt";
		
		RealMatrix realMatrix = computeTerms(filePaths);
		if(realMatrix != null)
			for (int i = 0; i < realMatrix.getRowDimension(); i++) {
				// j starts at i+1, so each pair prints once and the diagonal is skipped.
				for (int j = i + 1; j < realMatrix.getColumnDimension(); j++) {
					System.out.println(realMatrix.getEntry(i, j));
				}
			}

		String[] contents = new String[filePaths.length];
		int i = 0;
		for (String fileContent : filePaths) {
			try {
				contents[i++] = FileUtils.readFileToString(
						new File(fileContent), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		computeTermsByContent(contents);
	}
	
	/**
	 * Check is duplicate with relevant sub resource task articles.
	 *
	 * @param fileContents the file contents
	 * @param threshold the threshold
	 * @param logVo the log vo
	 * @param newCandidateArticlesStartIndex the new candidate articles start index
	 * @return the list
	 */
	public static List<Boolean> checkIsDuplicateWithRelevantSubResourceTaskArticles(String[] fileContents, double threshold, TextSimilarityLogVO logVo, int newCandidateArticlesStartIndex){
		log.info("[checkIsDuplicateWithRelevantSubResourceTaskArticles]threshold->"+threshold);   		
    	// Same rule as the old-article check: candidates from the start index are compared only
    	// against the articles before it.
    	return checkIsDuplicateWithOldTaskArticles(fileContents, threshold, logVo, newCandidateArticlesStartIndex);
	}
	
	/**
	 * Check is duplicate with old task articles.
	 *
	 * @param fileContents the file contents
	 * @param threshold the threshold
	 * @param logVo the log vo
	 * @param newCandidateArticlesStartIndex the new candidate articles start index
	 * @return the list
	 */
	public static List<Boolean> checkIsDuplicateWithOldTaskArticles(String[] fileContents, double threshold, TextSimilarityLogVO logVo, int newCandidateArticlesStartIndex){
		log.info("[checkIsDuplicateWithOldTaskArticles]threshold->"+threshold);    	
    	List<Boolean> duplicateStatusList = new ArrayList<Boolean>();
    	
    	if(fileContents==null) return null;
    	// Fewer than two contents give a single false regardless of the start index. A null matrix
    	// gives an empty list.
    	if(fileContents.length<2){
    		duplicateStatusList.add(false);
    		return duplicateStatusList;
    	}
    	
    	RealMatrix realMatrix = null;
    	if(IS_USE_TOPIC){
        	realMatrix = computeTopicsByContent(fileContents);    		
    	}
    	else{
        	realMatrix = computeTermsByContent(fileContents);    		
    	}
		logVo.setRealMatrix(realMatrix);
		logVo.setCreateDatetime(DateHelper.now());
    	
    	if(realMatrix!=null)
		for (int i = newCandidateArticlesStartIndex; i < realMatrix.getColumnDimension(); i++){
			boolean isRecorded = false;
			for (int j = 0; j < newCandidateArticlesStartIndex; j++) {
				if(threshold <=realMatrix.getEntry(j, i)){
					isRecorded = true;
					duplicateStatusList.add(true);
					break;
				}
			}
			if(!isRecorded){
				duplicateStatusList.add(false);
			}
		}
		
		return duplicateStatusList;
	}
	
	/**
	 * Checks if is duplicate with bulked articles.
	 *
	 * @param candidateArticles the candidate articles
	 * @param fileContents the file contents
	 * @param articleIds the article ids
	 * @param oldArticleThreshold the old article threshold
	 * @param relevantArticleThreshold the relevant article threshold
	 * @param todayArticleThreshold the today article threshold
	 * @param logVo the log vo
	 * @param oldArticlesStartIndex the old articles start index
	 * @param relevantArticlesStartIndex the relevant articles start index
	 * @param newCandidateArticlesStartIndex the new candidate articles start index
	 * @return the map
	 */
	public static Map<String, Boolean> checkIsDuplicateWithBulkedArticles(List<FeedItemVOv2> candidateArticles, String[] fileContents, Long[] articleIds, double oldArticleThreshold, double relevantArticleThreshold, double todayArticleThreshold, TextSimilarityLogVO logVo, int oldArticlesStartIndex, int relevantArticlesStartIndex,int newCandidateArticlesStartIndex){
		return checkIsDuplicateWithBulkedArticles(candidateArticles, fileContents, articleIds, oldArticleThreshold, relevantArticleThreshold, todayArticleThreshold, logVo, oldArticlesStartIndex, relevantArticlesStartIndex, newCandidateArticlesStartIndex, null);
	}
	
	/**
	 * Checks if is duplicate with bulked articles.
	 *
	 * @param candidateArticles the candidate articles
	 * @param fileContents the file contents
	 * @param articleIds the article ids
	 * @param oldArticleThreshold the old article threshold
	 * @param relevantArticleThreshold the relevant article threshold
	 * @param todayArticleThreshold the today article threshold
	 * @param logVo the log vo
	 * @param oldArticlesStartIndex the old articles start index
	 * @param relevantArticlesStartIndex the relevant articles start index
	 * @param newCandidateArticlesStartIndex the new candidate articles start index
	 * @param testData the test data
	 * @return the map
	 */
	public static Map<String, Boolean> checkIsDuplicateWithBulkedArticles(List<FeedItemVOv2> candidateArticles, String[] fileContents, Long[] articleIds, double oldArticleThreshold, double relevantArticleThreshold, double todayArticleThreshold, TextSimilarityLogVO logVo, int oldArticlesStartIndex, int relevantArticlesStartIndex,int newCandidateArticlesStartIndex, RealMatrix testData){
    	log.info("[checkIsDuplicateWithBulkedArticles]oldArticleThreshold->"+oldArticleThreshold+",todayArticleThreshold->"+todayArticleThreshold+",relevantArticleThreshold->"+relevantArticleThreshold+
    			",oldArticlesStartIndex->"+oldArticlesStartIndex+",relevantArticlesStartIndex->"+relevantArticlesStartIndex+",newCandidateArticlesStartIndex->"+newCandidateArticlesStartIndex);
		logVo.setCreateDatetime(DateHelper.now());
		// Start and end times are set on every return path, including the early returns.
		logVo.setStartTime(System.currentTimeMillis());

		Map<String, Boolean> duplicateStatusMap = new HashMap<String, Boolean>();
    	
    	if(fileContents==null || fileContents.length == 0){
			logVo.setEndTime(System.currentTimeMillis());
			
			return duplicateStatusMap;
		}
    	
    	String tmpKey = "";
    	if(fileContents.length<2){
    		// With a single content the result is one key of the form "<id>-" mapped to false.
    		// articleIds[0] must be non-null.
    		tmpKey = articleIds[0]+"-";
    		duplicateStatusMap.put(tmpKey, false);
    		
			logVo.setEndTime(System.currentTimeMillis());
			logVo.setFeedItemIdList(articleIds[0].toString());
			
    		return duplicateStatusMap;
    	}
    	
    	RealMatrix realMatrix = null;
    	// A testData matrix with at least one column replaces the computed one. Its size must
    	// cover every index read below.
    	if(null != testData && testData.getColumnDimension() > 0){
    		realMatrix = testData;
    	}
    	else if(IS_USE_TOPIC){
        	realMatrix = computeTopicsByContent(fileContents);    		
    	}
    	else{
        	realMatrix = computeTermsByContent(fileContents);    		
    	}
		logVo.setRealMatrix(realMatrix);

		// Index layout of fileContents, articleIds and the matrix: old articles occupy [0,
		// relevantArticlesStartIndex), relevant ones [relevantArticlesStartIndex,
		// newCandidateArticlesStartIndex), and candidates the rest. A start index of zero or less
		// means the groups before it are empty.
		if(realMatrix != null){
		//No old or relevant articles: compare the candidate articles among themselves
	    	if(newCandidateArticlesStartIndex <= 0){
	    		// Every article is treated as a candidate here, so the whole matrix is read
	    		// against the today threshold.
	    		duplicateStatusMap = readRealMatrix(	    			
	    			realMatrix, articleIds, 0, realMatrix.getRowDimension() - 1, 0, realMatrix.getColumnDimension() - 1, todayArticleThreshold, candidateArticles,  CATEGORY_CANDIDATE);			
	    	}
	    	else{
			// No relevant articles: check the old articles against the candidates, then the candidates among themselves
	    		if(relevantArticlesStartIndex <=0){
			    	// Old and relevant results are not returned. They reach the caller only
			    	// through the flags that indicateDuplicatedItem sets on candidateArticles.
			    	// Only the candidate-against-candidate map is returned.
			    	readRealMatrix(realMatrix, articleIds, 0, newCandidateArticlesStartIndex - 1, newCandidateArticlesStartIndex, realMatrix.getColumnDimension() - 1,oldArticleThreshold, candidateArticles,  CATEGORY_OLD);
			    	duplicateStatusMap.putAll(readRealMatrix(
			    			realMatrix, articleIds, newCandidateArticlesStartIndex, realMatrix.getRowDimension() - 1, newCandidateArticlesStartIndex, realMatrix.getColumnDimension() - 1, todayArticleThreshold, candidateArticles,  CATEGORY_CANDIDATE));
	    		}
	    		else{
			    	// Example with six articles, relevantArticlesStartIndex 2 and
			    	// newCandidateArticlesStartIndex 4. Rows 0-1 are checked as old and rows 2-3
			    	// as relevant, both against candidate columns 4-5. Then rows and columns 4-5
			    	// are checked among themselves. oldArticlesStartIndex is only logged; the old
			    	// range always starts at 0.
			    	readRealMatrix(realMatrix, articleIds, 0, relevantArticlesStartIndex - 1, newCandidateArticlesStartIndex, realMatrix.getColumnDimension() - 1, oldArticleThreshold, candidateArticles,  CATEGORY_OLD);				
			    	readRealMatrix(realMatrix, articleIds, relevantArticlesStartIndex, newCandidateArticlesStartIndex - 1, newCandidateArticlesStartIndex, realMatrix.getColumnDimension() - 1, relevantArticleThreshold, candidateArticles,  CATEGORY_RELEVANT);			
			    	duplicateStatusMap.putAll(readRealMatrix(
			    			realMatrix, articleIds, newCandidateArticlesStartIndex, realMatrix.getRowDimension() - 1, newCandidateArticlesStartIndex, realMatrix.getColumnDimension() - 1, todayArticleThreshold, candidateArticles,  CATEGORY_CANDIDATE));
	    		}
	    	}
		}
		
		logVo.setEndTime(System.currentTimeMillis());
		return duplicateStatusMap;	
	}
	
	/**
	 * Information:Create a default map for duplicated bool array.
	 *
	 * @param articleIds the article ids
	 * @param bValue the b value
	 * @return the map
	 */
	public static Map<String, Boolean> buildIintialDeplicatedMap(Long[] articleIds, Boolean bValue){
		Map<String, Boolean> duplicateStatusMap = new HashMap<String, Boolean>();
		String key = null;
		for (int i=0; i<articleIds.length; i++) {
			for (int j=i+1; j<articleIds.length; j++) {		
				// Each unordered pair appears once with the smaller id first: ids {7, 3} give the
				// key "3-7". Ids must be non-null, because the comparison unboxes them.
				if(articleIds[i]< articleIds[j])
					key = articleIds[i]+"-"+articleIds[j];
				else
					key = articleIds[j]+"-"+articleIds[i];
				
				duplicateStatusMap.put(key, bValue);
			}
		}
		
		return duplicateStatusMap;
	}
	
	/**
	 * Build deplicated map for title.
	 *
	 * @param candidateArticles the candidate articles
	 * @param checkVO the check vo
	 * @param isCheckSameTitle the is check same title
	 * @return the map
	 */
	public static Map<String, Boolean> buildDeplicatedMapForTitle(List<FeedItemVOv2> candidateArticles, DuplcateArticleCheckVO checkVO, boolean isCheckSameTitle) {
		Map<String, Boolean> duplicateStatusMap = new HashMap<String, Boolean>();

		// The old and relevant title checks only flag candidateArticles and fill the static sets;
		// their maps are dropped. Every list in checkVO must be non-null, with titles and ids in
		// matching order.
		if(isCheckSameTitle){
			checkSameTitle(checkVO.getOldFileTitles().toArray(new String[checkVO.getOldFileTitles().size()]), checkVO.getOldArticleIds().toArray(new Long[checkVO.getOldArticleIds().size()]), 
					checkVO.getCurrentFileTitles().toArray(new String[checkVO.getCurrentFileTitles().size()]), checkVO.getCurrentArticleIds().toArray(new Long[checkVO.getCurrentArticleIds().size()]), candidateArticles, CATEGORY_OLD);

			checkSameTitle(checkVO.getRelevantFileTitles().toArray(new String[checkVO.getRelevantFileTitles().size()]), checkVO.getRelevantArticleIds().toArray(new Long[checkVO.getRelevantArticleIds().size()]), 
					checkVO.getCurrentFileTitles().toArray(new String[checkVO.getCurrentFileTitles().size()]), checkVO.getCurrentArticleIds().toArray(new Long[checkVO.getCurrentArticleIds().size()]), candidateArticles, CATEGORY_RELEVANT);
		}
		
		duplicateStatusMap = checkSameTitle(checkVO.getCurrentFileTitles().toArray(new String[checkVO.getCurrentFileTitles().size()]), checkVO.getCurrentArticleIds().toArray(new Long[checkVO.getCurrentArticleIds().size()]), 
							checkVO.getCurrentFileTitles().toArray(new String[checkVO.getCurrentFileTitles().size()]), checkVO.getCurrentArticleIds().toArray(new Long[checkVO.getCurrentArticleIds().size()]), candidateArticles, CATEGORY_CANDIDATE);

		return duplicateStatusMap;
	}
	
	/**
	 * Check same title.
	 *
	 * @param targetTitles the target titles
	 * @param targetIds the target ids
	 * @param sourceTitles the source titles
	 * @param sourceIds the source ids
	 * @param candidateArticles the candidate articles
	 * @param category the category
	 * @return the map
	 */
	public static Map<String, Boolean> checkSameTitle(String[] targetTitles, Long[] targetIds, String[] sourceTitles, Long[] sourceIds, List<FeedItemVOv2> candidateArticles, int category) {
		Map<String, Boolean> duplicateStatusMap = new HashMap<String, Boolean>();

		if(targetTitles.length == 0 || sourceTitles.length == 0) return duplicateStatusMap;
		
		String key = null;
		
		for (int i=0; i<sourceTitles.length; i++)
			for (int j=0; j<targetTitles.length; j++) {
				// Titles match case-insensitively and only between different ids. sourceIds and
				// targetIds must be at least as long as their title arrays, and no source title
				// may be null.
				if(sourceIds[i].longValue() != targetIds[j].longValue() && sourceTitles[i].equalsIgnoreCase(targetTitles[j]))
				{
					if(sourceIds[i].longValue()< targetIds[j].longValue())
						key = sourceIds[i]+"-"+targetIds[j];
					else
						key = targetIds[j]+"-"+sourceIds[i];
					duplicateStatusMap.put(key, true);
					
					//Mark the source article as duplicated and record it in the set of its category
					if(category == CATEGORY_CANDIDATE)
					{
						// For CATEGORY_CANDIDATE the source and target are the same list, so a
						// matching pair is met in both orders and both ids land in
						// duplicateTitleWithCanSet. indicateDuplicatedItem has no case for this
						// category and changes no item.
						if(sourceIds[i].longValue() != targetIds[j].longValue()){
							indicateDuplicatedItem(candidateArticles, sourceIds[i], category, true);
							duplicateTitleWithCanSet.add(sourceIds[i]);
						}
					}
					else
					{
						// Only the source article is flagged; the target id appears only in the
						// returned key.
						indicateDuplicatedItem(candidateArticles, sourceIds[i], category, true);
						if(category == CATEGORY_OLD)
						{
							duplicateTitleWithOldSet.add(sourceIds[i]);
						}
						else if(category == CATEGORY_RELEVANT)
						{
							duplicateTitleWithRelSet.add(sourceIds[i]);
						}
					}
				}
			}
		return duplicateStatusMap;
	}
	
	/**
	 * Indicate duplicated item.
	 *
	 * @param candidateArticles the candidate articles
	 * @param articleId the article id
	 * @param category the category
	 * @param isDuplicated the is duplicated
	 */
	public static void indicateDuplicatedItem(List<FeedItemVOv2> candidateArticles, Long articleId, int category, boolean isDuplicated) {

		if(null == candidateArticles) return;

		// Only the first item with a matching id is updated, and only when isDuplicated is true.
		// Every item must have a non-null feed item id.
		for (FeedItemVOv2 obj : candidateArticles) {
			if (isDuplicated && obj.getFeedItemId().longValue() == articleId.longValue()) {
							
				// Categories other than CATEGORY_OLD and CATEGORY_RELEVANT leave the item
				// unchanged.
				switch(category)
				{
				case CATEGORY_OLD:
					obj.setDuplicateWithOldTaskArticles(isDuplicated);
					if(isDuplicated){
						TaskArticle taskArticle = new TaskArticle();
						taskArticle.setFeedItemId(articleId);
						obj.setDuplicateOldTaskArticle(taskArticle);
					}
					// The static sets only grow. Nothing in this class removes entries, so they
					// span every call for the life of the class.
					duplicateWithOldSet.add(articleId);
					break;
					
				case CATEGORY_RELEVANT:
					obj.setDuplicateWithRelevantSubresourceTaskArticles(isDuplicated);
					if(isDuplicated){
						TaskArticle taskArticle = new TaskArticle();
						taskArticle.setFeedItemId(articleId);
						obj.setDuplicateRelevantTaskArticle(taskArticle);
					}
					duplicateWithRelSet.add(articleId);
					break;
				}
				
				break;
			}
		}
	}

	/**
	 * Read real matrix.
	 *
	 * @param realMatrix the real matrix
	 * @param articleIds the article ids
	 * @param row1 the row1
	 * @param row2 the row2
	 * @param col1 the col1
	 * @param col2 the col2
	 * @param threshold the threshold
	 * @param candidateArticles the candidate articles
	 * @param category the category
	 * @return the map
	 */
	public static Map<String, Boolean> readRealMatrix(RealMatrix realMatrix, Long[] articleIds, int row1, int row2, int col1, int col2, double threshold, List<FeedItemVOv2> candidateArticles, int category) {
		Map<String, Boolean> duplicateStatusMap = new HashMap<String, Boolean>();
		
		if(realMatrix ==null) return duplicateStatusMap;
		
		String key = null;
		// row2 and col2 are inclusive. With row1 0, row2 1, col1 4 and col2 5, the cells visited
		// are (0,4), (0,5), (1,4) and (1,5). articleIds needs an entry for every visited index.
		for (int i = row1; i < row2 + 1; i++) {
			for (int j = col1; j < col2 + 1; j++) {
				// The key puts the smaller id first, so (i,j) and (j,i) share one key, and the
				// later visit overwrites the earlier value.
				if(articleIds[i]< articleIds[j])
					key = articleIds[i]+"-"+articleIds[j];
				else
					key = articleIds[j]+"-"+articleIds[i];
				
				if(threshold <=realMatrix.getEntry(i, j)){
					// A pair with equal ids is never recorded as true, but it is recorded as false
					// when below the threshold. Only the column article j is flagged.
					if(articleIds[i].longValue() != articleIds[j].longValue()) {
						duplicateStatusMap.put(key, true);
						if(category == CATEGORY_CANDIDATE)
						{
							if(articleIds[i].longValue() != articleIds[j].longValue()) 
								indicateDuplicatedItem(candidateArticles, articleIds[j], category, true);
						}
						else
						{
							indicateDuplicatedItem(candidateArticles, articleIds[j], category, true);
						}
					}
				}			
				else{
					duplicateStatusMap.put(key, false);
				}
			}
		}
		
		return duplicateStatusMap;
	}
	
    /**
     * Compute topics by content.
     *
     * @param fileContents the file contents
     * @return the real matrix
     */
    public static RealMatrix computeTopicsByContent(String[] fileContents){
    	if(fileContents==null || fileContents.length==0) return null;

        //Initialize
    	try {
    		ArrayList<Pipe> pipeList = new ArrayList<Pipe>();
    		pipeList.add(new CharSequenceLowercase());
    		// A token is a letter, then one or more letters or punctuation marks, then a letter,
    		// so every token has at least three characters. "don't" and "cat" match; "ab" does
    		// not. Text is lowercased first.
    		pipeList.add(new CharSequence2TokenSequence(Pattern.compile("\\p{L}[\\p{L}\\p{P}]+\\p{L}")));
    		pipeList.add(tokenSequenceRemoveStopwords);    		
    		pipeList.add(new TokenSequence2FeatureSequence());
    		InstanceList instances = new InstanceList(new SerialPipes(pipeList));
    		instances.addThruPipe(new StringArrayIterator(fileContents));
            int numTopics = 5;
            double beta_w = 0.01;
    		// The second argument is numTopics × beta_w = 5 × 0.01 = 0.05.
    		ExtendedParallelTopicModel model = new ExtendedParallelTopicModel(numTopics, numTopics*beta_w, beta_w);
    		model.setNumThreads(5);
    		model.setNumIterations(1000);
    		try {
				model.estimate();
			} catch (Exception e) {
				e.printStackTrace();
			}
    		Alphabet dataAlphabet = instances.getDataAlphabet();
            // Exceptions from estimate are only printed. An empty model data list makes the method
            // return null.
            if(model.getData() == null || model.getData().size() == 0) return null;
    		FeatureSequence tokens = (FeatureSequence) model.getData().get(0).instance.getData();
    		LabelSequence topics = model.getData().get(0).topicSequence;

            //for LDA Debug output
    		Formatter out = new Formatter(new StringBuilder(), Locale.US);
            for (int position = 0; position < tokens.getLength(); position++) {
                out.format("%s-%d ", dataAlphabet.lookupObject(tokens.getIndexAtPosition(position)), topics.getIndexAtPosition(position));
            }
            
            //for Doc-Topic matrix
            final double driftingRate = 0.0;
            ArrayList<Double> output = model.Doctopicmatrix(driftingRate, numTopics);
            // The model output is flat, with numTopics values per document in document order. With
            // 15 values there are 3 rows, and value 7 lands at row 1, column 2. Integer division
            // drops any incomplete trailing row.
            double[][] newdoctopic = new double[output.size()/numTopics][numTopics];
            for (int i = 0; i < output.size()/numTopics; i++) {
            	for (int j = 0; j < numTopics; j++) {
            		newdoctopic[i][j] = output.get(i*numTopics+j);
            		System.out.print(newdoctopic[i][j]+"  ");
            	}
            	System.out.println();
			}
            
            Matrix DocTopicMatrix =Matrix.constructWithCopy(newdoctopic);
            RealMatrix newdoctopicmatrix= new Array2DRowRealMatrix(DocTopicMatrix.getArray());
            
        	StopwordRecognizer stopwordRecognizer = new StopwordRecognizer();
        	stopwordRecognizer.ReadStopWords();
			VectorGenerator vectorGenerator = new VectorGenerator();
			Map<String, Reader > documents = new LinkedHashMap<String, Reader >();
			String line=null;
			
			
			int i = 0;
			for (String fileContent : fileContents) {
				if(fileContent!=null) {
					documents.put("D" + (i++), new StringReader(fileContent));
				}
			}
			
			if(documents.size() < 1) return null;
			
			vectorGenerator.generateVector(documents);
			
			RealMatrix matrix1 = vectorGenerator.getMatrix();
			
			if(matrix1 == null) return null;
			
			double[][] matrixcopy = new double[matrix1.getRowDimension()][matrix1.getColumnDimension()];
			matrixcopy = matrix1.getData();
			Matrix A =Matrix.constructWithCopy(matrixcopy);
			
			JaccardSimilarity jaccardSimilarity = new JaccardSimilarity();
			RealMatrix convertapp= new Array2DRowRealMatrix(A.getArray());
			RealMatrix jaccardsimilarity = jaccardSimilarity.transform(convertapp);
           
            ScorePropagationMatrixFunction sp = new ScorePropagationMatrixFunction();          
            RealMatrix F = sp.getPropagationResult(newdoctopicmatrix, jaccardsimilarity, 0.85,100.0);
           
            sp.normalization2(newdoctopicmatrix.transpose()).transpose();
            RealMatrix DocTopic = sp.normalization2(F.transpose()).transpose();
            JaccardSimilarity jaccardSimilarity2 = new JaccardSimilarity();
            RealMatrix jaccardsimilarity2 = jaccardSimilarity2.transform(DocTopic.transpose());

            
            return jaccardsimilarity2;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return null;
    }
    
	/**
	 * Check is duplicate for sidebar articles.
	 *
	 * @param fileContents the file contents
	 * @param threshold the threshold
	 * @param logVo the log vo
	 * @param newCandidateArticlesStartIndex the new candidate articles start index
	 * @return the list
	 */
	public static List<Boolean> checkIsDuplicateForSidebarArticles(String[] fileContents, double threshold, TextSimilarityLogVO logVo, int newCandidateArticlesStartIndex){
		log.info("[checkIsDuplicateForSidebarArticles]threshold->"+threshold);    	
    	List<Boolean> duplicateStatusList = new ArrayList<Boolean>();
    	
    	if(fileContents==null) return null;
    	// Fewer than two contents give a single false regardless of the start index.
    	if(fileContents.length<2){
    		duplicateStatusList.add(false);
    		return duplicateStatusList;
    	}
    	
    	RealMatrix realMatrix = null;
    	if(IS_USE_TOPIC){
        	realMatrix = computeTopicsByContent(fileContents);    		
    	}
    	else{
        	realMatrix = computeTermsByContent(fileContents);    		
    	}
    	
    	// The list holds one flag per content, so earlier flags can be read at index j. The matrix
    	// can be smaller than this list when some contents are null.
    	for (int i = 0; i < fileContents.length; i++) {
			duplicateStatusList.add(false);
		}
    	
		logVo.setRealMatrix(realMatrix);
		logVo.setCreateDatetime(DateHelper.now());
    	
    	if(realMatrix!=null)
		for (int i = newCandidateArticlesStartIndex; i < realMatrix.getColumnDimension(); i++){
			boolean isRecorded = false;
			// Each candidate is compared with every earlier article, including earlier candidates,
			// and a match counts only when that article is not yet flagged. Example with start 2:
			// if column 3 matches only column 2, column 3 is flagged only when column 2 was not.
			for (int j = 0; j < i; j++) {
				if(threshold <=realMatrix.getEntry(j, i)){
					isRecorded = true;
					if(!duplicateStatusList.get(j)){ //only a match with an article not already marked as duplicated counts
						duplicateStatusList.set(i, true);
						break;
					}
				}
			}
		}
		
		// The result is a subList view covering only the candidates: fileContents.length minus
		// newCandidateArticlesStartIndex entries.
		return duplicateStatusList.subList(newCandidateArticlesStartIndex, duplicateStatusList.size());
	}
}
