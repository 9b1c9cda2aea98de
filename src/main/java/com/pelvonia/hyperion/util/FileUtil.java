/*
 * Deletes directory trees and reads or writes whole files as bytes or as encoded text, closing
 * each stream in a finally block.
 */
package com.pelvonia.hyperion.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileUtil {
	
	/**
	 * Returns true for a path that does not exist; otherwise it deletes children depth first and
	 * keeps going past failures, then deletes the directory only if every child was deleted.
	 */
	public static boolean removeFolderTree(File file) {
		if (!file.exists()) {
			return true;
		}
		
		// listFiles gives null for a plain file, so that case skips the loop and deletes the file
		// directly.
		File[] fileList = file.listFiles();
		if (fileList != null) {
			boolean deleted = true;
			for (File subFolder : fileList) {
				if (subFolder.isDirectory()) {
					if (!removeFolderTree(subFolder)) {
						deleted = false;
					}
				} else {
					if (!subFolder.delete()) {
						deleted = false;
					}
				}
			}

			if (!deleted) {
				return false;
			}
		}

		return file.delete();
	}
	
	public static byte[] readContents(File file) throws IOException {
		// The buffer size comes from the file length, so an empty file gives an empty array.
		byte[] bytes = new byte[(int) file.length()];
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
			file));
		int readBytes;
		try {
			// Only one read call is made; if it returns fewer bytes than the file length the
			// method returns null instead of a partial buffer.
			readBytes = in.read(bytes);
		} finally {
			in.close();
		}

		if (readBytes != bytes.length) {
			return null;
		}
		
		return bytes;
	}
	
	public static void writeContents(String content, File file, String encoding)
			throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(file), encoding));
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}

	public static void writeContents(byte[] buffer, File file)
			throws IOException {
		BufferedOutputStream out = new BufferedOutputStream(
			new FileOutputStream(file));
		try {
			out.write(buffer);
		} finally {
			out.close();
		}
	}

}
