package com.brideno.masterproject;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the entries of the APK expansion files (main.<versionCode>.<package>.obb and
 * patch.<versionCode>.<package>.obb in the app's obb folder; a patch entry overrides the main one)
 * as file descriptors: content://<authority>/<entry name>. Entries must be stored uncompressed,
 * since a descriptor is the entry's bytes inside the zip file. openFile is left to ContentProvider
 * (it throws): a ParcelFileDescriptor cannot carry an entry's offset.
 */
public abstract class LVAApezProvider extends ContentProvider {

	public abstract String getAuthority();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String entryName = uri.getPath().substring(1);
		int versionCode;
		try {
			versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new FileNotFoundException(e.toString());
		}
		for (String kind : new String[] { "patch", "main" }) {
			File zipFile = new File(getContext().getObbDir(), kind + "." + versionCode + "." + getContext().getPackageName() + ".obb");
			if (!zipFile.exists()) {
				continue;
			}
			try {
				ZipFile zip = new ZipFile(zipFile);
				ZipArchiveEntry entry = zip.getEntry(entryName);
				zip.close();
				if (entry != null) {
					return new AssetFileDescriptor(ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY), entry.getDataOffset(), entry.getSize());
				}
			} catch (IOException e) {
				Log.e("BRIDENO", "LVAApezProvider could not read " + zipFile + " - " + e);
			}
		}
		throw new FileNotFoundException("No expansion file entry " + entryName + " for " + getAuthority());
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPath().endsWith(".mp4") ? "video/mp4" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
