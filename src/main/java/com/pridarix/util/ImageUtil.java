/*
 * Decodes image files into bitmaps sized near a requested bound, corrects them for EXIF rotation,
 * and compresses or saves bitmaps as JPEG. decodeFileSampled first reads only the image bounds and
 * derives a power-of-two sample size from them. It then decodes with that size, reads the EXIF
 * orientation and rotates the result. compressToJpegBytes and saveBitmap are separate JPEG
 * outputs, one to memory and one to a file.
 */
package com.pridarix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import app.logging.LogUtils;
import app.notify.CrashLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片类的工具类
 */
public class ImageUtil {
	
	/**
	 * 计算解码时的采样率inSampleSize，结果为2的幂。比如说，如果返回值为4，那么解码的图像的宽度和高度将是原图的1/4大小。
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Stays 1 when the image already fits both bounds. Example with a 4000x3000 image and
		// 1600x1600 bounds: the doubling loop never runs because 1500 is not above 1600.
		// pixelCount 12,000,000 then exceeds maxPixelCount 5,120,000, so it halves to 6,000,000
		// (sample 2) and then 3,000,000 (sample 4), and the result is 4.
		int inSampleSize = 1;

		// Either dimension above its bound triggers sampling; both must fit for the early result
		// of 1.
		if (height > reqHeight || width > reqWidth) {

			// 取实际宽高的一半
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// 宽高的一半按采样率缩小后仍都大于目标宽高时，采样率翻倍
			while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
				// The loop doubles only while both halved sides still exceed their bounds, so this
				// step alone keeps each decoded side above its bound.
				inSampleSize *= 2;
			}

			// 通过像素单位来控制采样倍率,避免OOM
			long pixelCount = (width * height) / inSampleSize;
			long maxPixelCount = (reqWidth * reqHeight) * 2;

			while (pixelCount > maxPixelCount) {
				pixelCount /= 2;
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * 把位图按品质进行压缩
	 * 
	 * @param image
	 * @return
	 */
	public static byte[] compressToJpegBytes(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 原样第一次压缩
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// Qualities are tried in this order while the output stays above 150 KB: 100 before the
		// loop, then 100 again, 90, 80, 70 and 60. Once quality drops to 50 the loop ends, so the
		// returned bytes can still exceed 150 KB.
		int quality = 100;

		// 循环判断如果压缩后图片是否大于阀值，大于继续压缩
		while (baos.toByteArray().length / 1024 > 150 && quality > 50) {
			
			// 重置baos即清空baos
			baos.reset();
			
			// 这里压缩quality%
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			
			//每次降低10%，品质大于50%时才继续压缩
			quality -= 10;
		}
		
		byte[] result = baos.toByteArray();
		return result;
	}

	/**
	 * 按默认尺寸（不大于1600像素）和采样比例去解码指定文件中的图片
	 * 
	 * @param filePath
	 *            待解码的图片文件
	 * @return 解码后的图片对象
	 */
	public static Bitmap decodeFile(String filePath) {
		// Both bounds are 1600, so the image is sampled by the power-of-two rule in
		// calculateInSampleSize, not cropped or scaled to an exact size.
		int cropSize = 1600;
		return decodeFileSampled(filePath, cropSize, cropSize);
	}

	/**
	 * 按指定尺寸和采样比例去解码指定文件中的图片
	 * 
	 * @param filePath
	 *            待解码的图片文件
	 * @param reqWidth
	 *            需要解码的图片宽度
	 * @param reqHeight
	 *            需要解码的图片高度
	 * @return 解码后的图片对象
	 */
	public static Bitmap decodeFileSampled(String filePath, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This is a bounds-only pass that fills outWidth and outHeight without allocating pixels,
		// so the return value of the next call is ignored.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// 计算inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// 用计算值将位图解码
		options.inJustDecodeBounds = false;
		// RGB_565 stores two bytes per pixel and drops alpha, using half the memory of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inInputShareable = true;
		options.inPurgeable = true;

		InputStream inputStream = null;
		try {
			// The file is opened again as a stream for the real decode; a missing file returns
			// null before any decoding.
			inputStream = new FileInputStream(filePath);
		} catch (FileNotFoundException e1) {
			CrashLogger.logException(e1);
			return null;
		}

		try {
			// null here means the data could not be decoded as an image.
			Bitmap target = BitmapFactory.decodeStream(inputStream, null, options);
			if (target == null) {
				LogUtils.printLog("can not decode " + filePath);
				return null;
			}
			// The orientation comes from the file's EXIF tag read by path, not from the decoded
			// bitmap.
			int degree = ImageUtil.readExifRotation(filePath);
			// rotateBitmap may recycle the decoded bitmap, so only its return value is kept.
			target = ImageUtil.rotateBitmap(target, degree);
			return target;
		} catch (OutOfMemoryError e) {
			// Running out of memory while decoding or rotating yields null instead of propagating
			// the error.
			e.printStackTrace();
			System.gc();
			return null;
		} finally {
			try {
				// inputStream cannot be null here, because a failed open already returned.
				inputStream.close();
			} catch (IOException e) {
				CrashLogger.logException(e);
			}
		}
	}

	/**
	 * 读取EXIF Orientation的图像方向
	 * 
	 * @param filepath
	 * @return
	 */
	public static int readExifRotation(String filepath) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(filepath);
			// A missing tag defaults to normal, which maps to 0 degrees.
			int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped; mirrored or transposed orientations give
			// 0, and so does an IOException.
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			CrashLogger.logException(e);
		}
		return degree;
	}

	/**
	 * 按指定角度旋转位图
	 * 
	 * @param image
	 * @param degree
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap image, int degree) {
		if (image == null)
			return null;
		// A zero angle returns the same instance, so callers cannot assume they get a new bitmap.
		if (degree == 0)
			return image;
		Bitmap rotateBitmap = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// Rotating by 90 or 270 swaps width and height, and passing true filters the rotated
			// pixels.
			rotateBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			//ignore
		}
		// After an OutOfMemoryError rotateBitmap is still null, and the unrotated input is
		// returned.
		if (rotateBitmap != null) {
			// The input is recycled only when a distinct bitmap came back, so after a successful
			// rotation callers must not touch the original.
			if (image != rotateBitmap)
				image.recycle();
			image = rotateBitmap;
		}
		return image;
	}
	
	/**
	 * 保存图片到指定文件
	 * 
	 * @param outFile
	 * @param bitmap
	 * @param quality
	 * @return
	 */
	public static boolean saveBitmap(File outFile, Bitmap bitmap, int quality) {
		if (outFile == null || bitmap == null)
			return false;
		File parentDir = outFile.getParentFile();
		if (!parentDir.exists())
			parentDir.mkdirs();
		// The old file is deleted and recreated first, so its previous content is gone even if
		// compression later fails.
		if (outFile.exists())
			outFile.delete();
		try {
			outFile.createNewFile();
		} catch (IOException e) {
			CrashLogger.logException(e);
			return false;
		}
		boolean result = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			// quality is passed straight to JPEG compression; the result is true only when
			// compress reports success and flush does not throw.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
				fos.flush();
				result = true;
			}
		} catch (IOException e) {
			CrashLogger.logException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					CrashLogger.logException(e);
				}
			}
		}
		return result;
	}

}
