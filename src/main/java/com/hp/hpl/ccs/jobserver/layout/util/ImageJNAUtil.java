/*
 * Sorts source images into unique ones and duplicates of a destination image set, or of each other
 * when that set is empty. Each public checker first makes sure every image has a readable local
 * file, fetching http(s) URLs into the given folder through downloadImage, and keys the image
 * objects by local path. It passes the two path arrays to one of three comparison back ends,
 * chosen by the static flags, and reads back the index arrays they fill, in which END and
 * DELIMITER act as markers. Those indices are mapped back to image objects for the caller's output
 * collections. Each run is timed and, when there was at least one source path, stored through
 * insertImageCheckLogToDB; a failed comparison is replaced by resetResults so the outputs stay
 * consistent.
 */
package com.hp.hpl.ccs.jobserver.layout.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.ImageCheckLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.dao.QH2;
import com.hp.hpl.ccs.jobserver.layout.dao.SQLHelper;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.util.DedupUtil;
import com.hp.hpl.ccs.jobserver.util.DuplicatedImageUtil;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.sun.jna.Platform;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All state is static, and the public flags are read on every call, so changing them switches the
 * back end for every later check in the JVM.
 */
public class ImageJNAUtil {
	private static Log jobLog = LogFactory.getLog(ImageJNAUtil.class);
	// end marker in the result arrays filled by the comparison
	public static final int END = 1000000;
	// group separator in the result arrays filled by the comparison
	public static final int DELIMITER = 999999;
	/**
	 * Passed unchanged as the threshold argument to whichever back end runs.
	 */
	public static final double THRESHOLD = 0.8;
	/**
	 * When true, comparisons go to the native ComparePicture library instead of a Java back end;
	 * it is also read by the static block below.
	 */
	public static boolean isUseJNA = false;
	/**
	 * Consulted only when isUseJNA is false: true selects DedupUtil, false selects
	 * DuplicatedImageUtil.
	 */
	public static boolean isUseMapAlgorithm=true;
	public static boolean isDeleteTmpFile=false;

	static {
		// Runs once, when the class loads, and sees isUseJNA as it is initialised above; turning
		// the flag on later does not set the library search path.
		if(ImageJNAUtil.isUseJNA){
			// The search folder depends only on whether the JVM runs on Windows.
			String path = Platform.isWindows() ? "e:/" : "/opt/install/CxImage/";
			// JNA reads jna.library.path when it loads a native library, so the property has to be
			// set before the native library is first loaded.
			System.setProperty("jna.library.path", path);
		}
	}

	public static int randomValue = 0;

	/**
	 * Returns a local File for imageUri, or null for an empty URI, a failed download or a local
	 * path that does not exist. URIs starting with http are downloaded into imageFolder; any other
	 * URI is taken as a file-system path and returned as is when it exists, without copying.
	 */
	private static File downloadImage(String imageUri, String imageFolder){
		// The random UUID prefix keeps names apart, so two downloads of one URL whose name ends in
		// a.jpg become two files that differ before a.jpg and never overwrite each other.
		String tmpResourceFileName = UUID.randomUUID() + FilePathUtil.getFileNameFromURL(imageUri);
		if(!StringHelper.isEmpty(imageUri)){
			// Lowercasing before the prefix test accepts HTTP, http and https alike.
			if(imageUri.toLowerCase().startsWith("http")){
				File tmpLocalResourceFile = new File(
						imageFolder
								+ File.separator
								+ tmpResourceFileName);
				try {
					boolean downloadFlag = false;
					// When enableProxy is set, the proxy host and port from ConfigProperties are
					// passed through to the download.
					if (ConfigProperties.enableProxy) {
						downloadFlag = WebServiceHelper.download(imageUri,
								tmpLocalResourceFile.getAbsolutePath(),
								ConfigProperties.proxyHost,
								ConfigProperties.proxyPort);
					} else {
						downloadFlag = WebServiceHelper.download(imageUri,
								tmpLocalResourceFile.getAbsolutePath());
					}
					// A false return gives null, which the callers treat as having no local copy
					// and log.
					if (!downloadFlag){
						return null;
					} else {
						return tmpLocalResourceFile;
					}
				} catch (Exception e) {
					jobLog.error(":::[downloadImage]msg->" + e.getMessage(), e);
					// Removes a partial file left behind by a download that threw.
					if (tmpLocalResourceFile.exists()) {
						tmpLocalResourceFile.delete();
					}
					return null;
				}
			} else {
				File localFile = new File(imageUri);
				if(localFile.exists()){
					return localFile;
				}
			}
		}
		return null;
	}

	/**
	 * Compares a feed item's images (sources) against the task's existing images (destinations).
	 * Feed images judged unique are appended to uniqueImageList, and each feed image judged a
	 * duplicate is put into duplicateImageMap with the task image it matched. Images whose local
	 * copy cannot be obtained are logged and left out of both outputs. Both output collections are
	 * only added to, never cleared.
	 */
	public static void checkDuplicateImages(List<TaskImageVO> oldTaskImages, List<FeedItemImageVO> feedItemImageVOList, Map<FeedItemImageVO,TaskImageVO> duplicateImageMap, //output
			List<FeedItemImageVO> uniqueImageList, String imageFolder, ReportComponent reportComponent){

		// An empty feed list returns before any download, comparison or log row, leaving the
		// outputs as passed.
		if(feedItemImageVOList==null||feedItemImageVOList.size()==0) return;
		// Only the first image's feed item id is read, and only for the log comment, so the log
		// names one feed item even if the list mixes several.
		Long feedItemId=feedItemImageVOList.get(0).getFeedItemId();
		Map<String,FeedItemImageVO> feeditemImageMap = new HashMap<String, FeedItemImageVO>();
		StringBuilder srcImagePathStr=new StringBuilder();
		for(FeedItemImageVO srcImage:feedItemImageVOList){
			// A missing local file triggers a download from the image URL, and a successful one
			// overwrites the image's stored local path, which the caller then sees.
			if(StringHelper.isEmpty(srcImage.getImageLocalPath())
					|| (!new File(srcImage.getImageLocalPath()).exists())){
				File localImageFile = downloadImage(srcImage.getImageUrl(), imageFolder);
				if(localImageFile!=null){
					srcImage.setImageLocalPath(localImageFile.getAbsolutePath());
				}
			}
			// Keying by local path collapses images that share one path: the last one put wins,
			// and only it can be reported as unique or duplicate.
			if(!StringHelper.isEmpty(srcImage.getImageLocalPath())){
				feeditemImageMap.put(srcImage.getImageLocalPath(), srcImage);
			} else {
				jobLog.error(":::[checkDuplicateImages]cannot download image[feeditem image] - " + srcImage.getImageUrl());
			}
		}
		for(String key:feeditemImageMap.keySet())
		jobLog.info("@@@  CheckSameImage: uniqued image , key->"+key+",value->"+feeditemImageMap.get(key));
		// The source array follows the HashMap's iteration order; every source index the back end
		// returns points into this array, so it must not be rebuilt or reordered before the
		// results are read.
		String[] srcImagePath=new String[feeditemImageMap.keySet().size()];
		Iterator<String> srcImageLocalPathIt=feeditemImageMap.keySet().iterator();
		int index=0;
		while (srcImageLocalPathIt.hasNext()) {
			srcImagePath[index]=srcImageLocalPathIt.next();
			srcImagePathStr.append(srcImagePath[index]).append(",");
			index++;
		}
		int srcSize = srcImagePath.length;
		Map<String,TaskImageVO> taskArticleImageMap = new HashMap<String,TaskImageVO>();
		if(oldTaskImages != null && oldTaskImages.size() > 0){
			for(TaskImageVO dstImage : oldTaskImages){
				// Task images with an existing local file are taken as they are; the others get
				// one download attempt.
				if(!StringHelper.isEmpty(dstImage.getImageLocalPath())&&new File(dstImage.getImageLocalPath()).exists()){
					taskArticleImageMap.put(dstImage.getImageLocalPath(), dstImage);
				} else {
					File localImageFile = downloadImage(dstImage.getImageUrl(), imageFolder);
					if(localImageFile != null){
						dstImage.setImageLocalPath(localImageFile.getAbsolutePath());
					}
					// If that download fails while an old, now missing, path is still set, the old
					// path is still used as a key.
					if(!StringHelper.isEmpty(dstImage.getImageLocalPath())){
						taskArticleImageMap.put(dstImage.getImageLocalPath(), dstImage);
					} else {
						jobLog.error(":::[checkDuplicateImages]cannot download image[task image] - "+dstImage.getImageUrl());
					}
				}
			}
		}
		// Destination indices returned by the back end point into this array, again in HashMap
		// order.
		String[] dstImagePath=new String[taskArticleImageMap.keySet().size()];
		Iterator<String> dstImageLocalPathIt=taskArticleImageMap.keySet().iterator();
		index=0;
		while (dstImageLocalPathIt.hasNext()) {
			dstImagePath[index++]=dstImageLocalPathIt.next();
		}
		int dstSize = dstImagePath.length;
		// The buffers are sized from the source count alone, three ints per source for unique
		// indices and four for each duplicate array, so 5 sources give 15 and 20 ints; the readers
		// below stop at the first END or at the end of the buffer.
		int[] uniqueImage=new int[srcSize*3];
		int[] duplicateSrcImage=new int[srcSize*4];
		int[] duplicateDstImage=new int[srcSize*4];

		// The log record is filled before the comparison so that the finally block can store it
		// whatever the outcome.
		ImageCheckLogVO logVo=new ImageCheckLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		logVo.setSrcSize(srcSize);logVo.setDstSize(dstSize);
		logVo.setComments("feeditem id - "+feedItemId);
		long startTime=System.currentTimeMillis();
		try {
			jobLog.info("@@@  CheckSameImage  srcSize->"+srcSize+", srcImagePath->"+srcImagePathStr+", dstSize->"+dstSize+", dstImagePath->"+dstImagePath);
			// All three back ends take the same eight arguments and write their results into the
			// three int arrays passed last.
			if (isUseJNA) {
				final ComparePicture CP_INST = ComparePicture.INSTANCE;
				CP_INST.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
			} else {
				if(isUseMapAlgorithm) {
					DedupUtil.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				} else {
					DuplicatedImageUtil.GetUnigueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				}
			}
		} catch (Error e) {
			// Errors are caught as well as exceptions, so a failure in the native or Java
			// comparison, out-of-memory included, does not end the job.
			jobLog.error(":::[checkDuplicateImages]call C++ function - memory issue -  "+e.getMessage());
			e.printStackTrace();
			// A unique count of 0 resets every buffer to END, so after a failure this call adds
			// nothing to either output.
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, 0);
		} catch (Exception e) {
			jobLog.error(":::[checkDuplicateImages]call C++ function - "+e.getMessage());
			e.printStackTrace();
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, 0);
		} finally {
			// Runs after success or failure; the duration covers only the comparison, and a
			// DBException is printed without stopping the result handling.
			try {
				logVo.setDuration(System.currentTimeMillis()-startTime);
				logVo.setCreateDatetime(DateHelper.now());
				insertImageCheckLogToDB(logVo);
			} catch (DBException e) {
				e.printStackTrace();
			}
		}

		// Entries are source indices up to the first END, each mapped through srcImagePath to its
		// feed image; with paths [a,b,c] and entries [2,0,END], the images at c and then a are
		// added.
		for (int i = 0; i < uniqueImage.length; i++) {
			if (uniqueImage[i]!=ImageJNAUtil.END){
				if(feeditemImageMap.get(srcImagePath[uniqueImage[i]])!=null) {
					jobLog.info("@@@  CheckSameImage: uniqued image ->"+feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
					uniqueImageList.add(feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
				}
			} else {
				break;
			}
		}
		// Builds a text of feed item image ids, each id followed by a comma and each DELIMITER
		// turned into a semicolon, so entries [0,1,DELIMITER,END] give the ids of sources 0 and 1,
		// then a semicolon.
		StringBuilder duplicateSrcImageDesc=new StringBuilder();
		for(int i=0;i<duplicateSrcImage.length;i++) {
			if(duplicateSrcImage[i]!=ImageJNAUtil.END) {
				if (duplicateSrcImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateSrcImageDesc.append(";");
				} else {
					duplicateSrcImageDesc.append(feeditemImageMap.get(srcImagePath[duplicateSrcImage[i]]).getFeedItemImageId()).append(",");
				}
			} else {
				break;
			}
		}
		StringBuilder duplicateDstImageDesc=new StringBuilder();
		// This reader takes the array as triples: slot 0 holds a source index, slot 1 a
		// destination index, and slot 2 is only tested for DELIMITER. For
		// [2,0,DELIMITER,1,3,DELIMITER,END] it writes s2,d0,;s1,d3,; where s and d stand for the
		// paths at those indices.
		for (int i = 0; i < duplicateDstImage.length; i++) {
			if(duplicateDstImage[i]!=ImageJNAUtil.END) {
				// The DELIMITER test comes before the switch, so a DELIMITER in slot 2 closes the
				// pair with a semicolon and the default case adds nothing.
				if (duplicateDstImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateDstImageDesc.append(";");
				}
				switch(i%3) {
				case 0:
					duplicateDstImageDesc.append(srcImagePath[duplicateDstImage[i]]).append(",");
					break;
				case 1:
					duplicateDstImageDesc.append(dstImagePath[duplicateDstImage[i]]).append(",");
					break;
				default:
					break;
				}
			} else {
				break;
			}
		}
		// Each semicolon-separated part yields a source path and a destination path, and Java's
		// split drops the trailing empty part; this relies on local paths holding no comma or
		// semicolon.
		String[] duplicateSrcDst=duplicateDstImageDesc.toString().split(";");
		for(int i=0;i<duplicateSrcDst.length;i++) {
			if(StringHelper.isEmpty(duplicateSrcDst[i]))continue;
			String[] duplicateRecords=duplicateSrcDst[i].split(",");
			// A part with fewer than two fields, such as a source path with no destination after
			// it, is skipped.
			if(duplicateRecords.length>=2){
				// Both lookups are by path; a later pair for the same feed image replaces the
				// earlier entry.
				duplicateImageMap.put(feeditemImageMap.get(duplicateRecords[0]), taskArticleImageMap.get(duplicateRecords[1]));
			}
		}
	}

	/**
	 * Compares candidate images (sources) against the images already selected in
	 * finalSelectionImage, whose lists from all feed items are pooled into one destination set.
	 * Unique candidates go to uniqueImageList unless an equal image is already there, and each
	 * duplicate candidate is mapped in jnaDuplicateImageMap to the selected image it matched.
	 * Buffers, back-end choice, failure handling and logging follow the task-image overload above.
	 */
	public static void checkDuplicateImages(Map<Long,List<FeedItemImageVO>> finalSelectionImage, List<FeedItemImageVO> candidateImageList,
											Map<FeedItemImageVO,FeedItemImageVO> jnaDuplicateImageMap, 
											List<FeedItemImageVO> uniqueImageList, String imageFolder, ReportComponent reportComponent){

		// An empty candidate list returns before any download, comparison or log row.
		if(candidateImageList == null || candidateImageList.size() == 0) return;
		Map<String,FeedItemImageVO> feeditemImageMap = new HashMap<String, FeedItemImageVO>();
		StringBuilder srcImagePathStr=new StringBuilder();
		for(FeedItemImageVO srcImage : candidateImageList){
			if(StringHelper.isEmpty(srcImage.getImageLocalPath())
					|| (!new File(srcImage.getImageLocalPath()).exists())){
				File localImageFile = downloadImage(srcImage.getImageUrl(), imageFolder);
				if(localImageFile!=null){
					srcImage.setImageLocalPath(localImageFile.getAbsolutePath());
				}
			}
			if(!StringHelper.isEmpty(srcImage.getImageLocalPath())){
				feeditemImageMap.put(srcImage.getImageLocalPath(), srcImage);
			} else {
				jobLog.error(":::[checkDuplicateImages]cannot download image[feeditem image] - "
						+ srcImage.getImageUrl());
			}
		}
		// Source indices from the back end point into this HashMap-ordered array.
		String[] srcImagePath=new String[feeditemImageMap.keySet().size()];
		Iterator<String> srcImageLocalPathIt=feeditemImageMap.keySet().iterator();
		int index=0;
		while (srcImageLocalPathIt.hasNext()) {
			srcImagePath[index]=srcImageLocalPathIt.next();
			jobLog.info("@@@  CheckSameImage: source image ->"+srcImagePath[index]);
			srcImagePathStr.append(srcImagePath[index]).append(",");
			index++;
		}
		int srcSize = srcImagePath.length;

		Map<String,FeedItemImageVO> finalSelectionImageMap = new HashMap<String, FeedItemImageVO>();
		if(finalSelectionImage != null && finalSelectionImage.size() > 0){
			for(List<FeedItemImageVO> finalSelectionImageList : finalSelectionImage.values()){
				if(finalSelectionImageList!=null&&finalSelectionImageList.size()>0){
					for(FeedItemImageVO feedItemImageVO : finalSelectionImageList){
						if(!StringHelper.isEmpty(feedItemImageVO.getImageLocalPath()) && new File(feedItemImageVO.getImageLocalPath()).exists()){
							finalSelectionImageMap.put(feedItemImageVO.getImageLocalPath(), feedItemImageVO);
						} else {
							File localImageFile = null;
							// Unlike the sources, a selected image is downloaded only when it has
							// no local path; a path that is set but missing is kept and still used
							// as a key, naming a file that does not exist.
							if(StringHelper.isEmpty(feedItemImageVO.getImageLocalPath())){
								localImageFile = downloadImage(feedItemImageVO.getImageUrl(), imageFolder);
							} else {
								localImageFile = new File(feedItemImageVO.getImageLocalPath());
							}
							// The absolute path replaces the stored one only when that file
							// exists, for example a fresh download.
							if(localImageFile != null && localImageFile.exists()){
								feedItemImageVO.setImageLocalPath(localImageFile.getAbsolutePath());
							}
							if(!StringHelper.isEmpty(feedItemImageVO.getImageLocalPath())){
								finalSelectionImageMap.put(feedItemImageVO.getImageLocalPath(), feedItemImageVO);
							} else {
								jobLog.error(":::[checkDuplicateImages]cannot download image[finalSelection image] - "
										+ feedItemImageVO.getImageUrl());
							}
						}
					}
				}
			}
		}
		// Destination indices point into this array, which is empty when nothing has been selected
		// yet.
		String[] dstImagePath = new String[finalSelectionImageMap.keySet().size()];
		Iterator<String> dstImageLocalPathIt = finalSelectionImageMap.keySet().iterator();
		index = 0;
		while (dstImageLocalPathIt.hasNext()) {
			dstImagePath[index] = dstImageLocalPathIt.next();
			jobLog.info("@@@  CheckSameImage: dst image ->"+dstImagePath[index]);
			index++;
		}
		int dstSize = dstImagePath.length;

		int[] uniqueImage = new int[srcSize*3];
		int[] duplicateSrcImage = new int[srcSize*4];
		int[] duplicateDstImage = new int[srcSize*4];

		ImageCheckLogVO logVo = new ImageCheckLogVO();
		// Read from the first candidate only, for the log comment.
		Long feedItemId = candidateImageList.get(0).getFeedItemId();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		logVo.setComments("feeditem id - "+feedItemId);
		logVo.setSrcSize(srcSize);
		logVo.setDstSize(dstSize);

		long startTime=System.currentTimeMillis();
		try {
			jobLog.info("@@@  CheckSameImage 1 srcSize->"+srcSize+", srcImagePath->"+srcImagePathStr);
			if (isUseJNA) {
				final ComparePicture CP_INST = ComparePicture.INSTANCE;
				CP_INST.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
			} else {
				if(isUseMapAlgorithm) {
					DedupUtil.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				} else {
					DuplicatedImageUtil.GetUnigueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				}
			}

		} catch (Error e) {
			jobLog.error(":::[checkDuplicateImages]call C++ function - memory issue -  "+e.getMessage());
			e.printStackTrace();
			// A unique count of 0 means a failed comparison adds no candidate to either output.
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, 0);
		} catch (Exception e) {
			jobLog.error(":::[checkDuplicateImages]call C++ function - "+e.getMessage());
			e.printStackTrace();
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, 0);
		} finally {
			try {
				logVo.setDuration(System.currentTimeMillis()-startTime);
				logVo.setCreateDatetime(DateHelper.now());
				insertImageCheckLogToDB(logVo);
			} catch (DBException e) {
				e.printStackTrace();
			}
		}

		for(int i=0;i<uniqueImage.length;i++){
			if(uniqueImage[i]!=END){
				// The contains test, which uses the image type's equals, keeps a candidate out
				// when the caller's uniqueImageList already holds it.
				if(feeditemImageMap.containsKey(srcImagePath[uniqueImage[i]]) && !uniqueImageList.contains(feeditemImageMap.get(srcImagePath[uniqueImage[i]]))){
					uniqueImageList.add(feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
					jobLog.info("@@@  CheckSameImage: unique image ->"+feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
				}
			} else {
				break;
			}
		}
		StringBuilder duplicateSrcImageDesc=new StringBuilder();
		for(int i=0;i<duplicateSrcImage.length;i++) {
			if(duplicateSrcImage[i]!=ImageJNAUtil.END) {
				if (duplicateSrcImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateSrcImageDesc.append(";");
				} else {
					duplicateSrcImageDesc.append(feeditemImageMap.get(srcImagePath[duplicateSrcImage[i]]).getFeedItemImageId()).append(",");
				}
			} else {
				break;
			}
		}
		StringBuilder duplicateDstImageDesc=new StringBuilder();
		// Same triple layout as in the task-image overload: source index, destination index, then
		// a slot read only for DELIMITER.
		for (int i = 0; i < duplicateDstImage.length; i++) {
			if(duplicateDstImage[i]!=ImageJNAUtil.END) {
				if (duplicateDstImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateDstImageDesc.append(";");
				}
				switch(i%3) {
				case 0:
					duplicateDstImageDesc.append(srcImagePath[duplicateDstImage[i]]).append(",");
					break;
				case 1:
					duplicateDstImageDesc.append(dstImagePath[duplicateDstImage[i]]).append(",");
					break;
				default:
					break;
				}
			} else {
				break;
			}
		}
		String[] duplicateSrcDst=duplicateDstImageDesc.toString().split(";");
		for(int i=0;i<duplicateSrcDst.length;i++) {
			if(StringHelper.isEmpty(duplicateSrcDst[i]))continue;
			String[] duplicateRecords=duplicateSrcDst[i].split(",");
			if(duplicateRecords.length>=2){
				// The key is the candidate at the source path and the value the selected image at
				// the destination path.
				jnaDuplicateImageMap.put(feeditemImageMap.get(duplicateRecords[0]), finalSelectionImageMap.get(duplicateRecords[1]));
			}
		}
	}

	/**
	 * Manual check: runs the candidate-versus-selection overload on fixed local paths with a
	 * default ReportComponent and prints the unique list, then calls DuplicatedImageUtil directly
	 * with an empty destination set and prints the raw buffers so the END and DELIMITER layout can
	 * be inspected.
	 */
	public static void main(String[] args){
		Map<Long, List<FeedItemImageVO>> finalSelectionImage = new HashMap<Long, List<FeedItemImageVO>>();
		List<FeedItemImageVO> feeditemImageList = new ArrayList<FeedItemImageVO>();
		FeedItemImageVO image = new FeedItemImageVO();
		image.setImageLocalPath("d:/1.png");
		feeditemImageList.add(image);
		// Each selected image sits under its own feed item key, matching the id-to-images map the
		// overloads take.
		finalSelectionImage.put(new Long(1), feeditemImageList);
		image = new FeedItemImageVO();
		image.setImageLocalPath("d:/2.png");
		feeditemImageList = new ArrayList<FeedItemImageVO>();
		feeditemImageList.add(image);
		finalSelectionImage.put(new Long(2), feeditemImageList);
		image = new FeedItemImageVO();
		image.setImageLocalPath("d:/3.png");
		feeditemImageList = new ArrayList<FeedItemImageVO>();
		feeditemImageList.add(image);
		finalSelectionImage.put(new Long(3), feeditemImageList);
		image = new FeedItemImageVO();
		image.setImageLocalPath("d:/4.png");
		feeditemImageList = new ArrayList<FeedItemImageVO>();
		feeditemImageList.add(image);
		finalSelectionImage.put(new Long(4), feeditemImageList);
		// Two of the candidate paths repeat selected paths and two are new.
		List<FeedItemImageVO> candidateImageList = new ArrayList<FeedItemImageVO>();
		image = new FeedItemImageVO();
		image.setImageLocalPath("d:/1.png");
		candidateImageList.add(image);
		image = new FeedItemImageVO();
		image.setImageLocalPath("d:/4.png");
		candidateImageList.add(image);
		image = new FeedItemImageVO();
		image.setImageLocalPath("d:/5.png");
		candidateImageList.add(image);
		image = new FeedItemImageVO();
		image.setImageLocalPath("d:/6.png");
		candidateImageList.add(image);

		Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
		List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		String imageFolder = "d:/";
		ReportComponent reportComponent = new ReportComponent();
		ImageJNAUtil.checkDuplicateImages(finalSelectionImage, candidateImageList, jnaDuplicateImageMap, uniqueImageList, imageFolder, reportComponent);
		System.out.println(uniqueImageList);

		String[] srcImagePath={"D:\\03-Others\\01-Downloading\\all\\0-1378138061407.jpg",
				"D:\\03-Others\\01-Downloading\\all\\0-1378138061424.jpg",
				"D:\\03-Others\\01-Downloading\\all\\0-1378138061439.jpg",
				"D:\\03-Others\\01-Downloading\\all\\0-1378138061451.jpg"
				};
		int srcSize = srcImagePath.length;
		// An empty destination array, as the selection-only overload uses.
		String[] dstImagePath = {
				};
		int dstSize = dstImagePath.length;
		// Same sizing rule as the overloads: 4 sources give buffers of 12, 16 and 16 ints.
		int[] uniqueImage = new int[srcSize*3];
		int[] duplicateSrcImage = new int[srcSize*4];
		int[] duplicateDstImage = new int[srcSize*4];

		DuplicatedImageUtil.GetUnigueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
		System.out.println("uniqueImage");
		for(int i=0;i<uniqueImage.length;i++)
			System.out.println(uniqueImage[i]+"\t");
		System.out.println("duplicateSrc");
		for(int i=0;i<duplicateSrcImage.length;i++)
			System.out.println(duplicateSrcImage[i]+"\t");
		System.out.println("duplicateDstImage");
		for(int i=0;i<duplicateDstImage.length;i++)
			System.out.println(duplicateDstImage[i]+"\t");
	}

	/**
	 * Weeds near-identical images out of the current selection itself: every image in
	 * finalSelectionImageMap becomes a source and the destination set is empty. Unique images are
	 * appended to uniqueImageList, and a new map grouping the whole of uniqueImageList by feed
	 * item id is returned. The caller's map object is not modified, though local paths of the
	 * images in it may be updated.
	 */
	public static Map<Long,List<FeedItemImageVO>> checkDuplicateImages(Map<Long,List<FeedItemImageVO>> finalSelectionImageMap,
			Map<FeedItemImageVO,FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, String imageFolder, ReportComponent reportComponent){
		// A null or empty selection is returned as is, with no comparison or log row.
		if(finalSelectionImageMap==null||finalSelectionImageMap.size()==0) return finalSelectionImageMap;
		Map<String,FeedItemImageVO> feeditemImageMap = new HashMap<String, FeedItemImageVO>();
		StringBuilder srcImagePathStr=new StringBuilder();
		for(List<FeedItemImageVO> imageVoList : finalSelectionImageMap.values()){
			if(imageVoList!=null&&imageVoList.size()>0){
				for(FeedItemImageVO srcImage :imageVoList){
					if(StringHelper.isEmpty(srcImage.getImageLocalPath())
							|| (!new File(srcImage.getImageLocalPath()).exists())){
						File localImageFile = downloadImage(srcImage.getImageUrl(), imageFolder);
						if(localImageFile!=null){
							srcImage.setImageLocalPath(localImageFile.getAbsolutePath());
						}
					}
					if(!StringHelper.isEmpty(srcImage.getImageLocalPath())){
						feeditemImageMap.put(srcImage.getImageLocalPath(), srcImage);
					} else {
						jobLog.error(":::[checkDuplicateImages]cannot download image[feeditem image] - "+srcImage.getImageUrl());
					}
				}
			}
		}
		String[] srcImagePath=new String[feeditemImageMap.keySet().size()];
		Iterator<String> srcImageLocalPathIt=feeditemImageMap.keySet().iterator();
		int index=0;
		while (srcImageLocalPathIt.hasNext()) {
			srcImagePath[index]=srcImageLocalPathIt.next();
			jobLog.info("@@@  CheckSameImage: src image ->"+srcImagePath[index]);
			srcImagePathStr.append(srcImagePath[index]).append(",");
			index++;
		}
		int srcSize = srcImagePath.length;
		// No destinations, so the back end receives only the source set.
		String[] dstImagePath=new String[0];
		jobLog.info("@@@  CheckSameImage: dst image ->empty");
		int dstSize = dstImagePath.length;
		int[] uniqueImage=new int[srcSize*3];
		int[] duplicateSrcImage=new int[srcSize*4];
		int[] duplicateDstImage=new int[srcSize*4];

		ImageCheckLogVO logVo=new ImageCheckLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		logVo.setSrcSize(srcSize);logVo.setDstSize(dstSize);
		long startTime=System.currentTimeMillis();
		try {
			jobLog.info("@@@  CheckSameImage 2 srcSize->"+srcSize+", srcImagePath->"+srcImagePathStr);
			if (isUseJNA) {
				final ComparePicture CP_INST = ComparePicture.INSTANCE;
				CP_INST.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
			} else {
				if(isUseMapAlgorithm) {
					DedupUtil.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				} else {
					DuplicatedImageUtil.GetUnigueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				}
			}
		} catch (Error e) {
			jobLog.error(":::[checkDuplicateImages]call C++ function - memory issue -  "+e.getMessage());
			e.printStackTrace();
			// Here a failure keeps everything: resetResults lists indices 0 to srcSize-1 as
			// unique, so every source image is returned, whereas the other overloads pass 0 and
			// return none.
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, srcSize);
		} catch (Exception e) {
			jobLog.error(":::[checkDuplicateImages]call C++ function - "+e.getMessage());
			e.printStackTrace();
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, srcSize);
		} finally {
			try {
				logVo.setDuration(System.currentTimeMillis()-startTime);
				logVo.setCreateDatetime(DateHelper.now());
				insertImageCheckLogToDB(logVo);
			} catch (DBException e) {
				e.printStackTrace();
			}
		}
		// No membership check against existing entries is made here, unlike the candidate
		// overload.
		for(int i=0;i<uniqueImage.length;i++){
			if(uniqueImage[i]!=END) {
				if(feeditemImageMap.get(srcImagePath[uniqueImage[i]])!=null) {
					uniqueImageList.add(feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
					jobLog.info("@@@  CheckSameImage: unique image ->"+feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
				}
			} else {
				break;
			}
		}
		StringBuilder duplicateSrcImageDesc=new StringBuilder();
		for(int i=0;i<duplicateSrcImage.length;i++) {
			if(duplicateSrcImage[i]!=ImageJNAUtil.END) {
				if (duplicateSrcImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateSrcImageDesc.append(";");
				} else {
					duplicateSrcImageDesc.append(feeditemImageMap.get(srcImagePath[duplicateSrcImage[i]]).getFeedItemImageId()).append(",");
				}
			} else {
				break;
			}
		}
		StringBuilder duplicateDstImageDesc=new StringBuilder();
		for (int i = 0; i < duplicateDstImage.length; i++) {
			if(duplicateDstImage[i]!=ImageJNAUtil.END) {
				if (duplicateDstImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateDstImageDesc.append(";");
				}
				switch(i%3) {
				case 0:
					duplicateDstImageDesc.append(srcImagePath[duplicateDstImage[i]]).append(",");
					break;
				case 1:
					duplicateDstImageDesc.append(dstImagePath[duplicateDstImage[i]]).append(",");
					break;
				default:
					break;
				}
			} else {
				break;
			}
		}
		// The returned map is rebuilt from uniqueImageList alone, including entries the caller put
		// there earlier; unique images a, b and c with feed item ids 7, 7 and 9 give {7:[a,b],
		// 9:[c]}, and feed items with no unique image are absent.
		finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		for(FeedItemImageVO imageVo : uniqueImageList){
			if(!finalSelectionImageMap.containsKey(imageVo.getFeedItemId())){
				finalSelectionImageMap.put(imageVo.getFeedItemId(), new ArrayList<FeedItemImageVO>());
			}
			finalSelectionImageMap.get(imageVo.getFeedItemId()).add(imageVo);
		}
		jobLog.info("@@@  CheckSameImage: finalSelectionImageMap size ->"+finalSelectionImageMap.size());
		return finalSelectionImageMap;
	}

	/**
	 * Marks the result arrays as holding no duplicates. The first uniqueCount source indices are
	 * listed as unique, and END follows them.
	 */
	private static void resetResults(int[] uniqueImage, int[] duplicateSrcImage, int[] duplicateDstImage, int uniqueCount) {
		// END is written first so every slot past the listed indices reads as the end of the list.
		Arrays.fill(uniqueImage, END);
		// With uniqueCount 3 and a 9-slot buffer the result is 0, 1, 2 followed by six END values,
		// so readers take the first three sources.
		for (int i = 0; i < uniqueCount; i++) {
			uniqueImage[i] = i;
		}
		Arrays.fill(duplicateSrcImage, END);
		Arrays.fill(duplicateDstImage, END);
	}

	/**
	 * Writes one image-check row through QH2 with the SQL from SQLHelper.insertImageCheckLog. No
	 * row is written when the record is null, has no duration or had zero sources; a DBException
	 * goes back to the caller's finally block, which prints it.
	 */
	private static void insertImageCheckLogToDB(final ImageCheckLogVO logVo) throws DBException {
		if(jobLog.isDebugEnabled()){
			jobLog.debug(":::[insertImageCheckLogToDB] fired...");
		}
		if(!(
				(logVo == null)||
				(logVo.getDuration()==null)||
				logVo.getSrcSize()==0
		)) {
			QH2.executeUpdate(SQLHelper.insertImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
				public void setParameters(PreparedStatement stmt) throws SQLException {
					// Parameters are bound by position, 1 to 8, as taskId, clientId, resourceId,
					// srcSize, dstSize, duration, createDatetime and comments; this order has to
					// match the placeholders in the SQL.
					int index=0;
					stmt.setLong(++index, logVo.getTaskId());
					stmt.setString(++index, logVo.getClientId());
					stmt.setString(++index, logVo.getResourceId());
					stmt.setInt(++index, logVo.getSrcSize());
					stmt.setInt(++index, logVo.getDstSize());
					stmt.setLong(++index, logVo.getDuration());
					stmt.setTimestamp(++index, logVo.getCreateDatetime());
					stmt.setString(++index, logVo.getComments());
				}
			});
		}
	}

	/**
	 * 对sidebar的候选图片与已有的TaskImage及已选择的图片进行图片查重
	 *
	 *@param oldTaskImages		已有的TaskImage
	 *@param finalSelectionImage		已选择的FeedItemImageVO
	 *@param sidebarCanidateImages		sidebar的候选图片
	 *@param duplicateImageMap		输出：与TaskImage重复的候选图片及对应的TaskImage
	 *@param jnaDuplicateSelectedImageMap		输出：与已选择图片重复的候选图片及对应的已选择图片
	 *@param uniqueImageList		输出：不重复的候选图片
	 *@param imageFolder		用来存放下载图片的临时文件目录
	 *@param reportComponent		当前报告的组件信息
	 */
	public static void checkDuplicateImagesForFakeSidebar(List<TaskImageVO> oldTaskImages, 
			Map<Long, List<FeedItemImageVO>> finalSelectionImage, 
			List<FeedItemImageVO> sidebarCanidateImages, 
			Map<FeedItemImageVO,TaskImageVO> duplicateImageMap, //output
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateSelectedImageMap, // output
			List<FeedItemImageVO> uniqueImageList, // output
			String imageFolder, ReportComponent reportComponent){
		// An empty candidate list returns before any download, comparison or log row.
		if(sidebarCanidateImages==null||sidebarCanidateImages.size()==0){
			return;
		}
		// Sources are the sidebar candidates, prepared as in the other overloads: downloaded when
		// the local file is missing, then keyed by local path.
		Map<String,FeedItemImageVO> feeditemImageMap = new HashMap<String, FeedItemImageVO>();
		StringBuilder srcImagePathStr=new StringBuilder();
		for(FeedItemImageVO srcImage : sidebarCanidateImages){
			if(StringHelper.isEmpty(srcImage.getImageLocalPath()) 
					|| (!new File(srcImage.getImageLocalPath()).exists())){
				File localImageFile = downloadImage(srcImage.getImageUrl(), imageFolder);
				if(localImageFile!=null){
					srcImage.setImageLocalPath(localImageFile.getAbsolutePath());
				}
			}
			if(!StringHelper.isEmpty(srcImage.getImageLocalPath())){
				feeditemImageMap.put(srcImage.getImageLocalPath(), srcImage);
			} else {
				jobLog.error(":::[checkDuplicateImagesForFakeSidebar]cannot download image[feeditem image] - "
						+ srcImage.getImageUrl());
			}
		}
		for(String key:feeditemImageMap.keySet())
			jobLog.info("@@@  CheckSameImage: uniqued image , key->"+key+",value->"+feeditemImageMap.get(key));
		String[] srcImagePath=new String[feeditemImageMap.keySet().size()];
		Iterator<String> srcImageLocalPathIt=feeditemImageMap.keySet().iterator();
		int index=0;
		while (srcImageLocalPathIt.hasNext()) {
			srcImagePath[index]=srcImageLocalPathIt.next();
			srcImagePathStr.append(srcImagePath[index]).append(",");
			index++;
		}
		int srcSize = srcImagePath.length;

		// Selected images are prepared as in the candidate-versus-selection overload, downloaded
		// only when they have no local path.
		Map<String,FeedItemImageVO> finalSelectionImageMap = new HashMap<String,FeedItemImageVO>();
		if(finalSelectionImage != null && finalSelectionImage.size() > 0){
			for(List<FeedItemImageVO> finalSelectionImageList : finalSelectionImage.values()){
				if(finalSelectionImageList!=null&&finalSelectionImageList.size()>0){
					for(FeedItemImageVO feedItemImageVO : finalSelectionImageList){
						if(!StringHelper.isEmpty(feedItemImageVO.getImageLocalPath()) && new File(feedItemImageVO.getImageLocalPath()).exists()){
							finalSelectionImageMap.put(feedItemImageVO.getImageLocalPath(), feedItemImageVO);
						} else {
							File localImageFile = null;
							if(StringHelper.isEmpty(feedItemImageVO.getImageLocalPath())){
								localImageFile = downloadImage(feedItemImageVO.getImageUrl(), imageFolder);
							} else {
								localImageFile = new File(feedItemImageVO.getImageLocalPath());
							}
							if(localImageFile!=null&&localImageFile.exists()){
								feedItemImageVO.setImageLocalPath(localImageFile.getAbsolutePath());
							}
							if(!StringHelper.isEmpty(feedItemImageVO.getImageLocalPath())){
								finalSelectionImageMap.put(feedItemImageVO.getImageLocalPath(), feedItemImageVO);
							} else {
								jobLog.error(":::[checkDuplicateImagesForFakeSidebar]cannot download image[finalSelection image] - "
										+ feedItemImageVO.getImageUrl());
							}
						}
					}
				}
			}
		}
		
		// Task images are prepared as in the task-image overload, downloaded whenever their local
		// file is missing.
		Map<String,TaskImageVO> taskArticleImageMap = new HashMap<String,TaskImageVO>();
		if(oldTaskImages != null && oldTaskImages.size() > 0){
			for(TaskImageVO dstImage : oldTaskImages){
				if(!StringHelper.isEmpty(dstImage.getImageLocalPath()) && new File(dstImage.getImageLocalPath()).exists()){
					taskArticleImageMap.put(dstImage.getImageLocalPath(), dstImage);
				} else {
					File localImageFile = downloadImage(dstImage.getImageUrl(), imageFolder);
					if(localImageFile!=null){
						dstImage.setImageLocalPath(localImageFile.getAbsolutePath());
					}
					if(!StringHelper.isEmpty(dstImage.getImageLocalPath())){
						taskArticleImageMap.put(dstImage.getImageLocalPath(), dstImage);
					} else {
						jobLog.error(":::[checkDuplicateImagesForFakeSidebar]cannot download image[task image] - "+dstImage.getImageUrl());
					}
				}
			}
		}
		// One destination array holds both sets, task image paths first and selected paths after
		// them, so 2 task paths and 3 selected ones give indices 0-1 for task images and 2-4 for
		// selected images; a path present in both maps appears twice.
		String[] dstImagePath=new String[finalSelectionImageMap.keySet().size()+taskArticleImageMap.keySet().size()];
		Iterator<String> dstImageLocalPathItForTaskArticleImage=taskArticleImageMap.keySet().iterator();
		Iterator<String> dstImageLocalPathItForFinalSelectionImageMape=finalSelectionImageMap.keySet().iterator();
		index=0;
		while (dstImageLocalPathItForTaskArticleImage.hasNext()) {
			dstImagePath[index++]=dstImageLocalPathItForTaskArticleImage.next();
		}
		while (dstImageLocalPathItForFinalSelectionImageMape.hasNext()) {
			dstImagePath[index++]=dstImageLocalPathItForFinalSelectionImageMape.next();
		}
		int dstSize = dstImagePath.length;
		
		int[] uniqueImage=new int[srcSize*3];
		int[] duplicateSrcImage=new int[srcSize*4];
		int[] duplicateDstImage=new int[srcSize*4];
		
		ImageCheckLogVO logVo=new ImageCheckLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		logVo.setSrcSize(srcSize);logVo.setDstSize(dstSize);
		logVo.setComments("For Sidebar Article");
		long startTime=System.currentTimeMillis();
		try {
			jobLog.info("@@@  CheckSameImage 0 srcSize->"+srcSize+", srcImagePath->"+srcImagePathStr);
			if (isUseJNA) {
				final ComparePicture CP_INST = ComparePicture.INSTANCE;
				CP_INST.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
			} else {
				if(isUseMapAlgorithm) {
					DedupUtil.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				} else {
					DuplicatedImageUtil.GetUnigueImage(srcImagePath, srcSize, dstImagePath, dstSize, THRESHOLD, uniqueImage, duplicateSrcImage, duplicateDstImage);
				}
			}
		} catch (Error e) {
			jobLog.error(":::[checkDuplicateImagesForFakeSidebar]call C++ function - memory issue -  "+e.getMessage());
			e.printStackTrace();
			// A unique count of 0 means a failed comparison adds nothing to any of the three
			// outputs.
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, 0);
		} catch (Exception e){
			jobLog.error(":::[checkDuplicateImagesForFakeSidebar]call C++ function - "+e.getMessage());
			e.printStackTrace();
			resetResults(uniqueImage, duplicateSrcImage, duplicateDstImage, 0);
		} finally {
			try {
				logVo.setDuration(System.currentTimeMillis()-startTime);
				logVo.setCreateDatetime(DateHelper.now());
				insertImageCheckLogToDB(logVo);
			} catch (DBException e) {
				e.printStackTrace();
			}
		}

		// Unique candidates are appended without checking what uniqueImageList already holds.
		for(int i=0;i<uniqueImage.length;i++){
			if(uniqueImage[i]!=END){
				if(feeditemImageMap.get(srcImagePath[uniqueImage[i]])!=null){
					jobLog.info("@@@  CheckSameImage: uniqued image ->"+feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
					uniqueImageList.add(feeditemImageMap.get(srcImagePath[uniqueImage[i]]));
				}
			} else {
				break;
			}
		}
		StringBuilder duplicateSrcImageDesc=new StringBuilder();
		for(int i=0;i<duplicateSrcImage.length;i++) {
			if(duplicateSrcImage[i]!=ImageJNAUtil.END) {
				if (duplicateSrcImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateSrcImageDesc.append(";");
				} else {
					duplicateSrcImageDesc.append(feeditemImageMap.get(srcImagePath[duplicateSrcImage[i]]).getFeedItemImageId()).append(",");
				}
			} else {
				break;
			}
		}
		StringBuilder duplicateDstImageDesc=new StringBuilder();
		for (int i = 0; i < duplicateDstImage.length; i++) {
			if(duplicateDstImage[i]!=ImageJNAUtil.END) {
				if (duplicateDstImage[i]==ImageJNAUtil.DELIMITER) {
					duplicateDstImageDesc.append(";");
				}
				switch(i%3) {
				case 0:
					duplicateDstImageDesc.append(srcImagePath[duplicateDstImage[i]]).append(",");
					break;
				case 1:
					duplicateDstImageDesc.append(dstImagePath[duplicateDstImage[i]]).append(",");
					break;
				default:
					break;
				}
			} else {
				break;
			}
		}
		// Each pair is routed by its destination path, not its index: a task image path goes to
		// duplicateImageMap, otherwise a selected-image path goes to jnaDuplicateSelectedImageMap.
		// As the task map is checked first, a path shared by a task image and a selected image is
		// reported against the task image.
		String[] duplicateSrcDst=duplicateDstImageDesc.toString().split(";");
		for(int i=0;i<duplicateSrcDst.length;i++) {
			if(StringHelper.isEmpty(duplicateSrcDst[i]))continue;
			String[] duplicateRecords=duplicateSrcDst[i].split(",");
			if(duplicateRecords.length>=2){
				if(taskArticleImageMap.containsKey(duplicateRecords[1])){
					duplicateImageMap.put(feeditemImageMap.get(duplicateRecords[0]), taskArticleImageMap.get(duplicateRecords[1]));
				} else if(finalSelectionImageMap.containsKey(duplicateRecords[1])){
					jnaDuplicateSelectedImageMap.put(feeditemImageMap.get(duplicateRecords[0]), finalSelectionImageMap.get(duplicateRecords[1]));
				}
			}
		}
	}
}
