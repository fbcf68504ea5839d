package com.miretix.jacarandafm.util;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.config.model.Config;

/**
 * Builds the TransferUtility that uploads recordings to the S3 endpoint the config names (its s3Url), with the
 * bucket in the path, as the posted file URL (s3Url + bucket + "/" + file) has it.
 */
public class S3Util {
    public static TransferUtility getTransferUtility(Context context) {
        Config config = StreamApplication.getConfig();
        // Anonymous credentials send unsigned requests, so the bucket must accept anonymous
        // uploads.
        AmazonS3Client s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
        s3Client.setEndpoint(config.getS3Url());
        // Path-style puts the bucket after the endpoint (endpoint, then bucket, then file) rather
        // than in the host name.
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        return TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(s3Client)
                .build();
    }
}
