/*
 * Builds one page-semantics HTML page with a heading, author and date lines, paragraphs, a
 * subheading, two images and a list item. The page goes through two readers: PagesemanticsUtil
 * followed by PDMConverter.composePDFContent, and DataHelper2.normalizePageSemantics followed by
 * PageSemanticsVisitor. Both tests get their page from page, fed by photo, which draws a real
 * JPEG; the second image points at a system file. Content types are compared as integer lists, so
 * the order of the walk matters.
 */
package com.hp.hpl.ccs.jobserver.layout.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsContent;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A stored page-semantics page read into PageSemanticsInfo and a PDF article, and the same page
 * normalized, parsed and walked by PageSemanticsVisitor.
 */
public class PageSemanticsTest {

	/**
	 * The JPEG goes into a fresh random folder under images.basedir. Its real size, 400 by 300,
	 * differs from the 40 by 30 written in the img tags.
	 */
	private static File photo() throws Exception {
		File dir = new File(ConfigProperties.imagesBasedir, "test-" + UUID.randomUUID());
		dir.mkdirs();
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 400, 300);
		g.setColor(Color.WHITE);
		g.fillOval(100, 50, 200, 200);
		g.dispose();
		File f = new File(dir, "photo.jpg");
		ImageIO.write(image, "jpg", f);
		return f;
	}

	/** The local form the database keeps; the second image lies outside images.basedir. */
	private static String page(File photo) {
		// Each src is the data:image prefix followed by a local path. alt holds a URL, then a
		// separator character, then the caption, as the getAlt and getCaption asserts show.
		return "<html><body><div class=\"backbone\">\n"
				+ "<h1>Harbour reopens</h1>\n"
				+ "<p class=\"author\">By Ann Lee</p>\n"
				+ "<p class=\"date\">May 2, 2017</p>\n"
				+ "<p>The harbour reopened on Monday.</p>\n"
				+ "<img src=\"data:image, " + photo.getPath() + "\" alt=\"http://example.com/photo.jpg\uffe5Boats at dawn\" width=\"40\" height=\"30\"/>\n"
				+ "<h3>Ships return</h3>\n"
				+ "<p>Fishing boats came back first.</p>\n"
				+ "<img src=\"data:image, /etc/hostname\" alt=\"http://example.com/b.jpg\" width=\"40\" height=\"30\"/>\n"
				+ "<ul><li>Tide at noon</li></ul>\n"
				+ "</div></body></html>\n";
	}

	private static List<Integer> types(List<PageSemanticsContent> contents) {
		List<Integer> types = new ArrayList<Integer>();
		for (PageSemanticsContent c : contents) {
			types.add(c.getContentType());
		}
		return types;
	}

	@Test
	public void storedPageToInfoAndArticle() throws Exception {
		File photo = photo();
		byte[] bytes = page(photo).getBytes(StandardCharsets.UTF_8);

		// The h1, the author line and the date line become fields; everything else becomes
		// contents in page order.
		PageSemanticsInfo info = PagesemanticsUtil.getHtmlElementsFromPageSemantics(bytes);
		assertEquals("Harbour reopens", info.getTitle());
		assertEquals("By Ann Lee", info.getAuthor());
		assertEquals("May 2, 2017", info.getArticleDate());
		// Types in page order: paragraph 1, image 2, subheading 4, paragraph 1, image 2, list item
		// 3.
		assertEquals(Arrays.asList(1, 2, 4, 1, 2, 3), types(info.getContents()));
		// Only paragraph, subheading and list-item text counts, not the title, author, date or
		// captions: 31 + 12 + 30 + 12 = 85 characters.
		assertEquals(("The harbour reopened on Monday." + "Ships return" + "Fishing boats came back first." + "Tide at noon").length(),
				info.getTotalCharCount());
		// Words from the same four texts: 5 + 2 + 5 + 3 = 15.
		assertEquals(15, info.getTotalWordCount());
		ImageInfo image = info.getImageList().get(0);
		// The data:image prefix is stripped, leaving the file path.
		assertEquals(photo.getPath(), image.getSrc());
		assertEquals("http://example.com/photo.jpg", image.getAlt());
		assertEquals("Boats at dawn", image.getCaption());
		// size from the image itself, not from the width and height attributes
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
		// The size is the file length in bytes.
		assertEquals(photo.length(), image.getSize());
		assertEquals("jpg", image.getSuffix());
		// The second image, whose path lies outside images.basedir, is expected to carry no data.
		assertNull(info.getImageList().get(1).getData());
		// Null bytes give an info with an empty content list, not an exception.
		assertEquals(Collections.emptyList(), types(PagesemanticsUtil.getHtmlElementsFromPageSemantics(null).getContents()));

		// the report job's path: stored bytes -> PDF article; the image without data is too small
		PageSemanticsMeta psm = new PageSemanticsMeta(7, bytes);
		MiscOptions options = new MiscOptions();
		options.setMinImageSize(1);
		psm.setMiscOptions(options);
		psm.setCharCount(info.getTotalCharCount());
		ReportComponent report = new ReportComponent();
		report.setTaskId(1L);
		report.setResourceId(2L);
		report.setSubResourceId(3L);
		report.setTryTimes(0);
		// One meta in gives one PDFContent, whose first article is checked.
		List<PDFContent> pdfs = PDMConverter.composePDFContent(Arrays.asList(psm), 10, 10, 10, report);
		PDFArticle article = pdfs.get(0).getArticles().get(0);
		assertEquals(info.getTotalCharCount(), article.getCharCount());
		// This is the info's order with the second image (2) removed, so the list ends 1, 3.
		assertEquals(Arrays.asList(1, 2, 4, 1, 3), types(article.getContents()));
	}

	@Test
	public void normalizedPageWalkedByVisitor() throws Exception {
		// The raw and normalized files live in their own temp folder; the raw file holds the same
		// page, built on a newly drawn photo.
		File dir = Files.createTempDirectory("ps").toFile();
		File raw = new File(dir, "ps-7.htm");
		File normalized = new File(dir, "ps-7-normalized.htm");
		Files.write(raw.toPath(), page(photo()).getBytes(StandardCharsets.UTF_8));

		// normalizePageSemantics writes the normalized file that PageSemantics parses and walks
		// with the visitor.
		DataHelper2.normalizePageSemantics(raw.getPath(), normalized.getPath());
		PageSemanticsVisitor visitor = new PageSemanticsVisitor();
		new PageSemantics(normalized).accept(visitor);

		assertEquals("Harbour reopens", visitor.getTitle());
		// Only body paragraphs reach getParas; the subheading and the list item do not.
		assertEquals(Arrays.asList("The harbour reopened on Monday.", "Fishing boats came back first."), visitor.getParas());
		// The visitor keeps only paragraphs (1) and images (2): 1, 2, 1, 2, against the six
		// entries of the first test.
		assertEquals(Arrays.asList(1, 2, 1, 2), types(visitor.getContents()));
		ImageInfo image = visitor.getImages().get(0);
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
		assertEquals("http://example.com/photo.jpg", image.getAlt());
		assertEquals("Boats at dawn", image.getCaption());
		// normalizing drops the source of an image outside images.basedir
		assertNull(visitor.getImages().get(1).getData());
	}
}
