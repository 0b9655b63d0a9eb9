/*
 * Uploads one file as a multipart request and returns the server's reply text, throwing when the
 * transport code is not 200 or 0.
 */
package com.galtenor.yungame.weiduan.request;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.request.client.HttpClient;
import com.galtenor.yungame.weiduan.utils.CloudUtils;

import java.io.File;

import lombok.SneakyThrows;

public class ZipRequest extends HttpRequest {

    /**
     * Kept apart from the parent's private url because uploads go to the API URL, not the base URL
     * that form posts use.
     */
    private final String url;
    private final File file;

    public ZipRequest(Context context,String endPoint, File file) {
        super(context,endPoint);
        String url = CloudUtils.getApiUrl(context);

        this.url = url + endPoint;
        this.file = file;
    }

    @SneakyThrows
    @Override public String call() {
        Log.d("lbclda:ZipRequest","url: " + url +", File: " +file.getName());
        HttpClient httpClient = new HttpClient();
        Response<String> response = httpClient.uploadZip(url, file);

        if (response.getCode() != 200 && response.getCode() != 0) {
            if (response.getThrowable() != null) {
                throw new Exception(response.toString(), response.getThrowable());
            }
            throw new Exception(response.toString());
        }
        // For uploads the reply body is stored in the message, not the data, so it is returned
        // from there.
        return response.getMessage();
    }
}
