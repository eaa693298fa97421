/*
 * Persists social-network tokens in the private file token.txt, one entry per line as KEY=value.
 * Each key is the network's toString and the data type's toString joined by an underscore. get
 * scans the lines up to the first key match. set and clearKeyset first collect every line whose
 * key differs and then rewrite or delete the whole file.
 */
package com.brivelor.cloud.storage.social;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

public class TokenStore {

	public static enum DataType {
		ACCESS_TOKEN, ACCESS_EXPIRES
	}

	/**
	 * Returns the text after the first '=' only when the trimmed part before it equals name
	 * exactly, otherwise null; for "A_B = x=y" and name "A_B" the result is "x=y", so values may
	 * contain '='.
	 */
	private static String parseValue(String line, String name) {
		Scanner lineScanner = new Scanner(line);
		lineScanner.useDelimiter("=");
		if (lineScanner.hasNext()) {
			String attr = lineScanner.next().trim();
			if (attr.equals(name)) {
				return line.substring(line.indexOf('=') + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Overwrites the whole file, since append is false. Returns false only when creating or
	 * opening the file throws; the writer is closed in finally on both paths.
	 */
	private static boolean writeTokenFile(Context context, String content) {
		PrintWriter output = null;
		final String fileName = "token.txt";
		boolean result = false;
		File outputFile = new File(context.getApplicationContext().getFilesDir(), fileName);
		try {
			if (!outputFile.exists())
			{
				outputFile.createNewFile();
			}
			output = new PrintWriter(new FileOutputStream(outputFile, false));
			output.print(content);
			result = true;
		} catch (FileNotFoundException e) {
			result = false;
		} catch (IOException e) {
			result = false;
		} finally {
			if (output != null) {
				output.close();
			}
		}
		return result;
	}

	/**
	 * Joins the lines not starting with prefix with "\n" and no trailing newline. Returns "" for
	 * an empty prefix, an empty file or when every line matches, and null for a missing file;
	 * callers test with TextUtils.isEmpty, which treats both alike.
	 */
	private static String  readEntriesExcludingPrefix(Context context, String prefix) {
		if(TextUtils.isEmpty(prefix)) {
			return "";
		}
		final String fileName = "token.txt";
		String content = "";
		Boolean firstLine = true;
		Scanner input = null;
		try {
			input = new Scanner(context.getApplicationContext().openFileInput(fileName));
			while (input.hasNextLine()) {
				String line = input.nextLine();
				if (!line.startsWith(prefix)) {
					// The separator goes before each kept line but the first, so kept lines "a"
					// and "b" give "a\nb".
					if (firstLine)
					{
						firstLine = false;
					}
					else
					{
						content += "\n";
					}
				content += line;
				}
			}
		} catch (FileNotFoundException e) {
			content = null;
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return content;
	}

	/**
	 * When nothing else remains, or the file is absent, the file is deleted and true is returned;
	 * otherwise the remaining lines are rewritten.
	 */
	public static boolean clearKeyset(
			Context context,
			final KiiSocialConnect.SocialNetwork network,
			final DataType dataType)
	{
		final String prefix = network.toString() + "_" + dataType.toString();
		boolean result = true;
		String content = readEntriesExcludingPrefix(context, prefix);
		if (TextUtils.isEmpty(content)) {
			deleteTokenStore(context);
		}
		else
		{
			result = writeTokenFile(context, content);
		}
		return result;
	}

	public static void deleteTokenStore(Context context) {
		File file = new File(context.getApplicationContext().getFilesDir(), "token.txt");
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Matching is by prefix, so a line whose key merely begins with this key ends the scan and
	 * parseValue yields null. A missing file's FileNotFoundException reaches the caller as the
	 * declared IOException.
	 */
	public static String get(
			Context context,
			final KiiSocialConnect.SocialNetwork network,
			final DataType type)
			throws IOException {
		String result = null;
		Scanner input = null;
		final String fileName = "token.txt";
		
		final String prefix = network.toString() + "_" + type.toString();
		if (!TextUtils.isEmpty(prefix))
		{
			try {			
				input = new Scanner(context.getApplicationContext().openFileInput(fileName));
				while (input.hasNextLine()) {
					final String line = input.nextLine();
					if (line.startsWith(prefix))
					{
						result = parseValue(line, prefix);
						break;
					}
				}
			} finally {
				if (input != null) {
					input.close();
				}
			}
		}
		return result;
	}

	/**
	 * Puts the new line first and the other entries after it; a null, empty or "0" value returns
	 * false without touching the file.
	 */
	public static boolean set(
		Context context,
		KiiSocialConnect.SocialNetwork network,
		DataType dataType,
		String value)
	{
		boolean result = false;
		final String prefix = network.toString() + "_" + dataType.toString();
		if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(value) || TextUtils.equals(value, "0"))
		{
			return result;
		}
		String content = prefix + '=' + value;
		String others = readEntriesExcludingPrefix(context, prefix);
		if (!TextUtils.isEmpty(others)) {
			content = content + "\n" + others;
		}
		result = writeTokenFile(context, content);
		return result;
	}

}
