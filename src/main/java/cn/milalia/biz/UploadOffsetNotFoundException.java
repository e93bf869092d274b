/*
 * Unchecked exception with no members of its own beyond a serialization id.
 */
package cn.milalia.biz;

/** 上传位置未找到的异常 */
public class UploadOffsetNotFoundException extends RuntimeException {
	private static final long serialVersionUID = -9057892226260251026L;

}
