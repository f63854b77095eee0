/*
 * Static path helpers built on java.io.File: join names, find or create a file's parent folder,
 * and read a whole file into memory.
 */
package com.hp.hpl.helper.resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileHelper {

	/**
	 * dir and name joined by one separator.
	 */
	public static String combinePath(String dir, String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Creates the missing folders above the file filePath.
	 */
	public static void makeSureDirExist(String filePath) {
		// Making the path absolute first gives a parent even for a bare name such as "a.txt".
		new File(filePath).getAbsoluteFile().getParentFile().mkdirs();
	}

	/**
	 * The folder holding the file filePath.
	 */
	public static String extractDir(String filePath) {
		return new File(filePath).getAbsoluteFile().getParent();
	}

	public static byte[] readFileBytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}
}
