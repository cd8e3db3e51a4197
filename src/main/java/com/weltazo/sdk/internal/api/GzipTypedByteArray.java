/*
 * Wraps gzip-compressed bytes for a multipart upload part and always reports the fixed file name
 * "data.gz".
 */
package com.weltazo.sdk.internal.api;

import retrofit.mime.TypedByteArray;

final class GzipTypedByteArray extends TypedByteArray {

	GzipTypedByteArray(String mimeType, byte[] bytes) {
		super(mimeType, bytes);
	}
	
	@Override
	public final String fileName() {
		return "data.gz";
	}
}
