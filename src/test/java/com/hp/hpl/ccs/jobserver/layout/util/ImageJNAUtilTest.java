/*
 * Before each test, draws three JPEGs into a temp folder: a picture, the same picture at three
 * quarters of its size, and a different picture. Each is wrapped in a FeedItemImageVO with its
 * feed item id and local path. ImageJNAUtil.checkDuplicateImages runs in two forms. With selected
 * images and candidates it fills a duplicates map and a unique list; with selected images only, it
 * returns the feed items it keeps. The scaled copy is expected to match the original, and the
 * different picture to match neither.
 */
package com.hp.hpl.ccs.jobserver.layout.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/**
 * The image duplicate checks on images drawn here. Each check also writes a log row to the
 * database of the settings; without one up, that failure is only printed.
 */
public class ImageJNAUtilTest {

	private File dir;

	private FeedItemImageVO photo;

	private FeedItemImageVO photoResized;

	private FeedItemImageVO other;

	@Before
	public void drawImages() throws Exception {
		// JUnit runs this before each test, so each test gets its own folder and images.
		dir = Files.createTempDirectory("images").toFile();
		photo = image(1L, 400, 300, false);
		// 300 by 225 keeps the 4:3 ratio of 400 by 300, so the picture shrinks evenly.
		photoResized = image(2L, 300, 225, false);
		other = image(3L, 400, 300, true);
	}

	/** A sun over a hill; the other picture has stripes and a box instead. */
	private FeedItemImageVO image(long feedItemId, int w, int h, boolean different) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Drawing is done in 400 by 300 units and then scaled, so any size gives the same picture;
		// for 300 by 225 the factor is 0.75 on both axes.
		g.scale(w / 400.0, h / 300.0);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 300);
		if (different) {
			g.setColor(Color.BLACK);
			for (int x = 0; x < 400; x += 80) {
				g.fillRect(x, 0, 40, 300);
			}
			g.setColor(Color.RED);
			g.fillRect(150, 200, 200, 80);
		} else {
			g.setColor(Color.ORANGE);
			g.fillOval(40, 30, 120, 120);
			g.setColor(Color.GREEN.darker());
			// The hill oval reaches 500 by 440, past the right and bottom edges, and is clipped.
			g.fillOval(100, 180, 400, 260);
		}
		g.dispose();
		// Files are named by feed item id, so ids must differ within one folder.
		File f = new File(dir, feedItemId + ".jpg");
		ImageIO.write(image, "jpg", f);
		FeedItemImageVO vo = new FeedItemImageVO();
		vo.setFeedItemId(feedItemId);
		vo.setImageLocalPath(f.getPath());
		return vo;
	}

	/**
	 * Only the task and resource ids are set on the report passed to each check.
	 */
	private static ReportComponent report() {
		ReportComponent report = new ReportComponent();
		report.setTaskId(1L);
		report.setResourceId(2L);
		return report;
	}

	@Test
	public void candidateLikeASelectedImageIsADuplicate() {
		Map<Long, List<FeedItemImageVO>> selected = new HashMap<Long, List<FeedItemImageVO>>();
		selected.put(1L, Arrays.asList(photo));
		Map<FeedItemImageVO, FeedItemImageVO> duplicates = new HashMap<FeedItemImageVO, FeedItemImageVO>();
		List<FeedItemImageVO> unique = new ArrayList<FeedItemImageVO>();

		ImageJNAUtil.checkDuplicateImages(selected, Arrays.asList(photoResized, other), duplicates, unique, dir.getPath(), report());

		// The scaled candidate maps to the selected photo it matches; the different image has no
		// match and goes to unique.
		assertEquals(photo, duplicates.get(photoResized));
		assertEquals(1, duplicates.size());
		assertEquals(Arrays.asList(other), unique);
	}

	@Test
	public void selectedImagesKeepOneOfEachLikeGroup() {
		Map<Long, List<FeedItemImageVO>> selected = new HashMap<Long, List<FeedItemImageVO>>();
		selected.put(1L, Arrays.asList(photo));
		selected.put(2L, Arrays.asList(photoResized));
		selected.put(3L, Arrays.asList(other));
		List<FeedItemImageVO> unique = new ArrayList<FeedItemImageVO>();

		// Without candidates, the selected images are compared with one another.
		Map<Long, List<FeedItemImageVO>> kept = ImageJNAUtil.checkDuplicateImages(selected,
				new HashMap<FeedItemImageVO, FeedItemImageVO>(), unique, dir.getPath(), report());

		assertEquals(2, unique.size());
		assertTrue(unique.contains(other));
		// Exactly one of the two alike images is kept, and the test accepts either.
		assertTrue(unique.contains(photo) != unique.contains(photoResized));
		// The returned map keeps only the feed item ids of the unique images.
		assertEquals(new HashSet<Long>(Arrays.asList(unique.get(0).getFeedItemId(), unique.get(1).getFeedItemId())), kept.keySet());
	}
}
