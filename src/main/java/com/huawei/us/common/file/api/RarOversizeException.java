/*
 * Unchecked, so write can throw it, and only this package can construct it.
 */
package com.huawei.us.common.file.api;

/**
 * Rar压缩包解压后的文件大小超过限制
 * 
 */
public class RarOversizeException extends RuntimeException {

	private static final long serialVersionUID = 8762014935232631351L;

	RarOversizeException(String msg) {
		super(msg);
	}
	
}
