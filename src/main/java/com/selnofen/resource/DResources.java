/*
 * Loads images and localized strings bundled with the library. Images come either from classpath
 * resources under a fixed package path or from a file path on disk, and each load returns null
 * when its source cannot be opened. Strings are picked from DString tables by index according to
 * the default locale's country.
 */
package com.selnofen.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class DResources {
	public static final String DRAWABLEPATH = "com/selnofen/resource/drawable/";
	
	/**
	 * Returns null when the named resource is not on the classpath; decoding happens before the
	 * stream is closed.
	 */
	public static Bitmap getBitmap(String bitmapname) {
		// 获取资源图片
		InputStream is = DResources.class.getClassLoader()
				.getResourceAsStream(DRAWABLEPATH + bitmapname);
		Bitmap bitmap = null;
		if (null != is) {
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static Drawable getDrawable(String name) {
		// 获取资源图片
		InputStream is = DResources.class.getClassLoader()
				.getResourceAsStream(DRAWABLEPATH + name);
		Drawable drawable = null;
		if (is != null) {
			// The stream is read while the drawable is built, which is why closing it right after
			// is fine.
			drawable = new BitmapDrawable(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return drawable;
	}

	public static Drawable getDrawable(String path, String name) {
		// 获取资源图片
		Drawable drawable = null;
		InputStream is = null;
		try {
			StringBuilder sb = new StringBuilder(path);
			// A single slash is always placed between the parts: "img" or "img/" with "a.png" both
			// give "img/a.png".
			if (path.endsWith("/")) {
				sb.append(name);
			}else{
				sb.append("/").append(name);
			}
			is = new FileInputStream(sb.toString());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (is != null) {
			drawable = new BitmapDrawable(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return drawable;
	}

	/**
	 * pos must be a valid index into the chosen DString array, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static String getString(final int pos) {
		String language = "zh";
		Locale locale = Locale.getDefault();

		if (language.equalsIgnoreCase("en")) {
			return DString.STRING_EN[pos];
		}

		if (language.equalsIgnoreCase("zh")) {
			// 不同的国家显示不同的语言
			if (locale.getCountry().equalsIgnoreCase("tw")) {
				return DString.STRING_TW[pos];
			}
			return DString.STRING_CN[pos];
		}
		return DString.STRING_EN[pos];
	}
}
