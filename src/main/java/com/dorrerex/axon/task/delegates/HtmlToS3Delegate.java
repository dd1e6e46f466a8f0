/*
 * Callback pair: onSuccess receives an S3 key string and onFailure carries no details.
 */
package com.dorrerex.axon.task.delegates;

public interface HtmlToS3Delegate {
	public void onSuccess(String s3Key);
	public void onFailure();
}
