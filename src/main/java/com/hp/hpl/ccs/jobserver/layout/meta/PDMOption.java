package com.hp.hpl.ccs.jobserver.layout.meta;

/**
 * Option key names only. Lookups match by exact string, and some keys are lower-case while others
 * are camelCase, so use the constants rather than retyped text.
 */
public interface PDMOption {
	
	/**每个Property都要加的前缀*/
	public static final String PDM_PROP_PREFIX = "pdm.properties.";
	
	/**
	 * These keys are read from task options. The numeric ones arrive as strings and must be parsed
	 * by the reader.
	 */
	public static final String TEST_FILE_NAME = "testfilename";
	public static final String MIN_LINE_PER_PAGE = "minlineperpage";
	public static final String MAX_LINE_PER_PAGE = "maxlineperpage";
	public static final String MAX_ARTICLE_NUM_PER_PAGE = "maxArticleNumPerPage";
	public static final String MAX_SIDEBAR_NUM_PER_PAGE = "maxSidebarNumPerPage";
	public static final String MAX_FIG_NUM_PER_PAGE = "maxFigNumPerPage";
	public static final String MAX_TITLE_NUM = "maxTitleNum";
	public static final String SPEEDUP_FACTOR = "speedUpFactor";
	/**
	 * 【zdm】upload file path
	 */
	public static final String UPLOAD_FOLDER_PATH = "uploadfolderpath";

	/**
	 * 【zdm】pages ranges, by default all pages are parsed. Forms: single page "2",
	 * pages "1-4", open pages ranges "2-", multiple pages "1,3,9-13", mixed:
	 * "1-3,10,20-30,100-"
	 */
	public static final String PAGES_RANGES = "pagesranges";

	/**
	 * 【zdm】is image crop, not required, default is false;
	 */
	public static final String IS_IMAGE_CROP = "isimagecrop";

	/**
	 * 【zdm】image crop matrix, not required, the matrix is for "batch" style, it
	 * uses a text which seperates by comma. For example, if customer uploads files: A, B, C. The
	 * matrix value is "1.2,0,1.5", that means A crops with threshold 1.2, C crops with threshold
	 * 1.5, B no crop.
	 */
	public static final String IMAGE_CROP_MATRIX = "imagecropmatrix";

	/**
	 * 【zdm】crop threshold values for the parser.
	 */
	public static final String CROP_THRESHOLD = "cropthreshold";

	/**
	 * 【zdm】 Factor to compare to articleclip range return value.
	 */
	public static final String ARTICLE_CLIP_FACTOR = "articleclipfactor";

	/**
	 * 【zdm】 Deviation factor used to compare clipcontent. There cannot be any negative
	 * deviation. Example deviation value 2.0 and mean value is 120, then all values between
	 * 118 and 122 will be taken as equal.
	 */
	public static final String CLIPDEV = "clipdev";

	/**
	 * 【zdm】 Whether clipcontent is performed. See also: ARTICLE_CLIP_FACTOR
	 */
	public static final String CLIP_CONTENT_FLAG = "clipcontentflag";

	/**
	 * 【zdm】 If text area columns need to be balanced in each page.
	 */
	public static final String IS_BALANCE_COLUMNS = "isbalancecolumns";

	/**
	 * 【zdm】 请求端口
	 */
	public static final String PORT = "port";

	/**
	 * 【zdm】 默认图片路径
	 */
	public static final String DEFAULT_IMGFOLDER_PATH = "defaultimgfolderpath";

	/**
	 * 【pdm】 最小字符数
	 */
	public static final String MIN_CHARACTERS_PER_ARTICLE = "mincharactersperarticle";

	/**
	 * 【pdm】 最大字符数
	 */
	public static final String MAX_CHARACTERS_PER_ARTICLE = "maxcharactersperarticle";

	/**
	 * 【pdm】 对于zdm解析的文件，转换为bean后，要进行序列化
	 */
	public static final String SERIABLE_FILEPATH = "seriablefilepath";

	/**
	 * 【pdm】 是否启用添加广告功能
	 */
	public static final String ENABLE_ADDS_INSERT = "enableAddsInsert";
	/**
	 * 【pdm】 是否使用广告模版
	 */
	public static final String IS_USE_AD_TEMPLATE = "isUseAdTemplate";

	public static final String ADDS_TEMPLATE_POSTFIX = "adds_template_postfix";

	/**
	 * 【pdm】 能处理的新闻的最多页码数
	 */
	public static final String REQUEST_MAX_PAGE_NUMBER = "requestmaxpagenumber";

	/**
	 * Six banner keys, one for each top and bottom position on the first, middle and last pages.
	 */
	public static final String FIRST_TOP_BANNER = "firsttopbanner";
	public static final String FIRST_BOTTOM_BANNER = "firstbottombanner";
	public static final String MIDDLE_TOP_BANNER = "middletopbanner";
	public static final String MIDDLE_BOTTOM_BANNER = "middlebottombanner";
	public static final String LAST_TOP_BANNER = "lasttopbanner";
	public static final String LAST_BOTTOM_BANNER = "lastbottombanner";

	/**
	 * 【pdm】 是否要启用TouchPaper功能
	 */
	public static final String ENABLE_TOUCH_PAPER = "enableTouchPaper";

	/**
	 * 【pdm】 是否对图像进行重新定位切割
	 */
	public static final String ENABLE_IMAGE_RETARGETING = "enableImageRetargeting";

	public static final String BATCH_MAPPING_PATH="batchmappingpath";
	
	public static final String IS_GENERATE_EACH_PAGE="isGenerateEachPage";
	
	public static final String IS_GENERATE_EACH_THUMBNAIL="isGenerateEachThumbnail";
}
