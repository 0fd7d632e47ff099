/*
 * Sends written bytes to the file last opened by setFile and keeps one running total across all
 * files, so the limit applies to their sum. Going past the limit throws RarOversizeException.
 */
package com.huawei.us.common.file.api;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream 实现，统计写入的总大小并写入当前设置的文件，超过限制时抛出异常。
 * 注意：计算rar文件总大小，这个类只能单线程使用
 *
 */
public class RarCheckOutputstream extends OutputStream {
	private FileOutputStream file;
	
	private long max_size;
	
	private long count = 0;
	public RarCheckOutputstream(long max_size) {
		this.max_size = max_size;
	}
	/**
	 * 不写文件、文件大小把验证交给write(byte[] bytes, int off, int len)
	 */
    @Override
    public void write(int b) {
        return;
    }
    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
    	// The count is raised before the check, so getSize includes the rejected chunk. For
    	// example, with a limit of 100, writes of 60 and then 50 give 110, and the file is closed
    	// without the 50 bytes being written.
    	count += len;
    	if(count>max_size) {
    		file.close();
    		throw new RarOversizeException("total size check failed: " + count);
    	}
    	file.write(bytes, off, len);
    }
    
    public void setFile(String path) throws IOException {
    	if(file!=null) {
    		file.close();
    	}
    	this.file = new FileOutputStream(path);
    }
    
    public long getSize() {
    	return this.count;
    }
    
	@Override
	public void close() throws IOException {
		if(file!=null) {
    		file.close();
    	}
		super.close();
	}
}
