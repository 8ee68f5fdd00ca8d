/*
 * Checks how MediaUtil sorts file names into media types by their extension, and how decodeFile
 * shrinks an image. For the second check, a blank PNG of a given size is written to a temporary
 * file and decoded, and the result is compared as a "WxH" string.
 */
package com.gallevo.TtCloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.gallevo.TtCloud.TtCloudTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TtCloudTestRunner.class)
public class MediaRulesTest {

	@Test
	public void mediaTypeFollowsTheLowerCasedExtension() {
		// Upper-case extensions such as MP3 and JPEG are expected to match, and only the part
		// after the last dot counts, as "a.b.ogg" shows.
		assertEquals(MediaUtil.mediaTypeAudio, MediaUtil.getMediaType("/Music/Song.MP3"));
		assertEquals(MediaUtil.mediaTypeAudio, MediaUtil.getMediaType("a.b.ogg"));
		assertEquals(MediaUtil.mediaTypeVideo, MediaUtil.getMediaType("clip.mkv"));
		// names in both the video and the stream lists are videos
		assertEquals(MediaUtil.mediaTypeVideo, MediaUtil.getMediaType("old.3gp"));
		assertEquals(MediaUtil.mediaTypeVideo, MediaUtil.getMediaType("film.rmvb"));
		assertEquals(MediaUtil.mediaTypePhoto, MediaUtil.getMediaType("Beach.JPEG"));
		assertEquals(MediaUtil.mediaTypeUnknowStream, MediaUtil.getMediaType("movie.qt"));
		assertEquals(MediaUtil.mediaTypeUnknowStream, MediaUtil.getMediaType("song.wma"));
		assertEquals(MediaUtil.mediaTypeUnknow, MediaUtil.getMediaType("notes.txt"));
		assertEquals(MediaUtil.mediaTypeUnknow, MediaUtil.getMediaType("README"));
		// without a dot the whole name is taken for the extension
		assertEquals(MediaUtil.mediaTypeAudio, MediaUtil.getMediaType("mp3"));
	}

	@Test
	public void decodeHalvesWhileBothSidesStayAtLeastTheRequiredSize() throws Exception {
		assertEquals("500x450", decodedSize(1000, 900));
		// halving 799 would give less than 400, so nothing is halved
		assertEquals("799x2000", decodedSize(799, 2000));
		// 3000x2000 is halved twice, to 1500x1000 and then to 750x500. A third halving would bring
		// 750 down to 375, and every expected size here fits a floor of 400 on each side.
		assertEquals("750x500", decodedSize(3000, 2000));

		assertNull(MediaUtil.decodeFile(new File("/no/such/folder/beach.jpg")));
	}

	private static String decodedSize(int width, int height) throws Exception {
		File png = File.createTempFile("decode-" + width, ".png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		Bitmap bitmap = MediaUtil.decodeFile(png);
		png.delete();
		// If decodeFile returns null, the test fails here with an exception rather than with an
		// assertion.
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
