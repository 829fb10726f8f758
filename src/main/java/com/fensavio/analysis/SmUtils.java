/*
 * Groups static helpers for copying assets and files to storage, playing two short sound effects,
 * and packing strings into ints. The sound helpers share static state, so initFx must run once
 * with a Context before playFx, which reads the pool, the loaded IDs and the audio manager that
 * initFx sets. Directory copies from assets recurse down to each leaf file and hand it to
 * copyAssets.
 */
package com.fensavio.analysis;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.fensavio.main.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * 汎用的関数詰め合わせ
 */
public class SmUtils {
	public static boolean fileExists(String fileName) {
		// Returns true if exists.
		File file = new File(fileName);
		return file.exists();
	}

	/** ファイルをコピーする */
	public static void copyAssets(Context context,
								  String fileInAsset,
								  String fileToCopy) {
		// Streams one asset to a file path in 8 KB chunks; an IOException is logged and swallowed,
		// so callers cannot tell whether the copy succeeded.
		AssetManager assets = context.getAssets();

		try {
			InputStream in = assets.open(fileInAsset);
			OutputStream out = new FileOutputStream(fileToCopy);

			// Transfer bytes from in to out
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}

			in.close();
			out.flush();
			out.close();

		} catch(IOException e) {
			Log.e("SMGAL", "Copy failed: " + fileInAsset + " -> " + fileToCopy, e);
			e.printStackTrace();
		}
	}

	/** ファイルをコピーする */
	public static void copyFile(String sourceFilePath, String destinationFilePath) throws Exception {

		// Copies with FileChannel.transferTo from position 0 over the source's whole size; the
		// finally block closes the channels before their streams whether the copy succeeds or
		// fails.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel fci = null;
		FileChannel fco = null;

		try
		{
			fis = new FileInputStream(sourceFilePath);
			fos = new FileOutputStream(destinationFilePath);

			fci = fis.getChannel();
			fco = fos.getChannel();

			fci.transferTo( 0, fci.size(), fco );

		}
		catch( Exception e )
		{
			// Failures are logged here and then passed on to the caller.
			Log.e( "SMGAL", "Copy failed: " + sourceFilePath + " -> " + destinationFilePath, e );
			throw e;
		}
		finally
		{
			if( fco != null )
			{
				fco.close();
			}
			if( fci != null )
			{
				fci.close();
			}
			if( fis != null )
			{
				fis.close();
			}
			if( fos != null )
			{
				fos.close();
			}
		}
	}

	/** ファイルをコピーする（エラー補正なし） */
	public static void copyFileUnsafe(String sourceFilePath, String destinationFilePath) {

		// Uses the same channel copy as copyFile, but any exception is only logged and never
		// reaches the caller.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel fci = null;
		FileChannel fco = null;

		try
		{
			fis = new FileInputStream(sourceFilePath);
			fos = new FileOutputStream(destinationFilePath);

			fci = fis.getChannel();
			fco = fos.getChannel();

			fci.transferTo( 0, fci.size(), fco );

			// 成功時のみ閉じる
			if( fco != null )
			{
				fco.close();
			}
			if( fci != null )
			{
				fci.close();
			}
			if( fis != null )
			{
				fis.close();
			}
			if( fos != null )
			{
				fos.close();
			}
		}
		catch( Exception e )
		{
			Log.e( "SMGAL", "Copy failed: " + sourceFilePath + " -> " + destinationFilePath, e );
		}

	}


	/**
	 *  assetsフォルダ内のディレクトリを再帰的にコピーするメソッド
	 */
	public static void copyDirectoryInAssets(
			Context context,
			String src_dir,
			String dst_path)
			throws Exception
	{
		// Mirrors the asset path under dst_path: for src_dir "sounds" holding "a.wav", the
		// recursion copies it to dst_path/sounds/a.wav, because each call rebuilds the target from
		// the full src_dir.
		AssetManager assetMgr = context.getAssets();

		String[] assets = null;

		try
		{
			String dst_path_new = dst_path + File.separator + src_dir;

			// アセットフォルダ内のファイルの情報を取得していく。
			assets = assetMgr.list(src_dir);

			// An asset path that lists no entries is treated as a single file and copied directly.
			if (assets.length == 0)
			{
				copyAssets(context, src_dir, dst_path_new);
			}
			else
			{
				File dir = new File(dst_path_new);
				if (!dir.exists())
				{
					// mkdir creates one level only; parents already exist because each directory
					// is made before the recursion descends into it, apart from dst_path itself.
					dir.mkdir();
				}

				// 指定したフォルダ内のファイル等をコピー
				for (String element : assets)
				{
					copyDirectoryInAssets(context, src_dir + File.separator + element, dst_path);
				}
			}
		}
		catch (IOException e)
		{
			Log.e("ERROR", "Failed to get asset file list.", e);
			e.printStackTrace();
		}

	}

	/********************************
	 * Sound FX
	 ********************************/

	private static SoundPool fx_sound_pool;  /// サウンドプール

	/** 音のIDをロード*/
	private static int[] fx_sound_id = {0, 0};

	private static AudioManager fx_audio_manager; /// 音量取得用オーディオマネージャ
	private static float fx_max_volume; /// 最大音量


	/** サウンドを開始時にロードしておく */
	public static void initFx(Context context) {
		// サウンドプール
		fx_sound_pool = new SoundPool(fx_sound_id.length, AudioManager.STREAM_MUSIC, 0);

		// 高音
		fx_sound_id[0] = fx_sound_pool.load(context, R.raw.high_beat_16k, 1);

		// 低音
		fx_sound_id[1] = fx_sound_pool.load(context, R.raw.low_beat_16k, 1);

		// 端末の最大音量を取得
		fx_audio_manager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
		// Stored as a float so playFx divides without integer truncation; with a maximum of 15 and
		// a current volume of 5, playFx plays at 5 / 15 ≈ 0.33 on both channels.
		fx_max_volume = fx_audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

	}

	/** サウンドを再生 */
	public static void playFx(int id) {
		// Ignores indices other than 0 and 1; 0 is the high beat and 1 the low beat loaded in
		// initFx.
		if (id < 0 || id >= fx_sound_id.length) return;

		// 端末の最大音量から割合を出す
		float current_volume = fx_audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volume = current_volume / fx_max_volume;

		// 再生
		fx_sound_pool.play(fx_sound_id[id], volume, volume, 0, 0, 1.0f);

	}

	/**
	 * ユニークIDの生成
	 * ownerのうち最大で6文字を1文字5bitにエンコードしてintにまとめる
	 */
	public static int getUniqueId(String owner) {
		int[] encode = {0, 0, 0, 0, 0, 0};

		int num_loop = owner.length();
		// Characters past the sixth are ignored, and shorter names leave their trailing slots at
		// 0, so "ab" and "ab!" give the same ID.
		if (num_loop > 6) num_loop = 6;

		// owner を encode に変換する
		for (int i = 0; i < num_loop; i++) {
			int c = owner.charAt(i);

			// Letters map without regard to case, so "A" and "a" both encode as 1.
			if (c >= 'A' && c <= 'Z') {
				// A-Z => 1~26
				encode[i] = c - 'A' + 1;
			} else if (c >= 'a' && c <= 'z') {
				// a-z => 1~26
				encode[i] = c - 'a' + 1;

			} else if (c >= '1' && c <= '4') {
				// 1-4 => 27~30 (5は含めない)
				encode[i] = c - '1' + 27;

			} else if (c == '-' || c == '_') {
				// - or _ => 31
				encode[i] = 31;

			} else {
				// Failed to convert.
				encode[i] = 0;

			}

		}

		// 5bitずつの値を int の30bitにまとめる
		int a = encode[0] << 25;
		int b = encode[1] << 20;
		int c = encode[2] << 15;
		int d = encode[3] << 10;
		int e = encode[4] << 5;
		int f = encode[5];

		int z = 0;
		// The first character lands in bits 25 to 29 and the sixth in bits 0 to 4; for "Ab", 1 <<
		// 25 | 2 << 20 = 35651584. Bits 30 and 31 stay clear, so results range from 0 to 2^30 - 1.
		z = z | a | b | c | d | e | f;

		return z;
	}


	/********************************
	 * Version string
	 ********************************/
	/** 1.1.3 などを int Versionに変換する */
	public static int getVersionInt(String version_str) {

		// null check
		if (version_str == null) {
			return 0;
		}

		// 値の抜き出し
		String[] numbers = version_str.split("\\.");

		// Packs major, minor and patch into 8 bits each: "1.1.3" gives (1 << 16) | (1 << 8) | 3 =
		// 65795, and "2.5" gives 132352 because a missing part counts as 0.
		int version = 0;
		for (int i = 0; i < 3; i++) {
			version = (version << 8);
			if (i < numbers.length) {
				// Parts beyond the third are ignored; a non-numeric part throws
				// NumberFormatException, and a value above 255 spills into the next field's bits.
				version = version | Integer.parseInt(numbers[i]);
			}
		}

		return version;
	}

}
