/*
 * Runs one form POST as a background task and turns the server's JSON envelope into a string
 * result. call() posts the parameters to the base URL plus the endpoint. When the transport code
 * is neither 200 nor 0 it waits and tries once more. It then hands the final response to
 * parseResponse, which returns the envelope's data field or throws.
 */
package com.galtenor.yungame.weiduan.request;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.galtenor.yungame.weiduan.http.exception.HttpException;
import com.galtenor.yungame.weiduan.request.client.HttpClient;
import com.galtenor.yungame.weiduan.task.AsyncTask;
import com.galtenor.yungame.weiduan.utils.CloudUtils;

import java.util.Collections;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

public abstract class HttpRequest extends AsyncTask<String> {
  

  private final String url;
  private final Map<String, String> params;
  /**
   * Private and never opened in this class, so block(1000) always waits the full second before the
   * retry.
   */
  private final ConditionVariable retryWait = new ConditionVariable();
  private Context  context;


  public HttpRequest(Context context, String endPoint) {
    this(context,endPoint, Collections.<String, String>emptyMap());
  }

  /**
   * The URL is fixed at construction as the context's base URL followed directly by endPoint, with
   * no separator added.
   */
  public HttpRequest(Context context,String endPoint, Map<String, String> params) {
    this.params = params;
    String url = CloudUtils.getBaseUrl(context);
    this.url = url + endPoint;
    this.context = context;

  }
  
  /**
   * SneakyThrows lets the checked JSONException and Exception escape without a throws clause. A
   * transport code of 200 or 0 means the body is parsed; e.g. {"code":0,"data":{"a":1}} returns
   * {"a":1}.
   */
  @SneakyThrows
  private String parseResponse(Response<String> response) {
    if (response.getCode() == 200 || response.getCode() == 0) {
      String json = response.getData();
      JSONObject jsonObject = new JSONObject(json);
      // A body with no code field gets -1 and falls to the IllegalArgumentException below; e.g.
      // {"code":500,"msg":"busy"} throws "sCode=500:sMsg=busy".
      int sCode = jsonObject.optInt("code", -1);
      Log.d("lbclda:HttpRequest","response:" + response);
      if (sCode == 0 || sCode == 200) {
        Object content = jsonObject.opt("data");
        // A JSON null comes back as JSONObject.NULL, not Java null; it is empty data too.
        String sData = String.valueOf(content);
        if (content == null || content == JSONObject.NULL || sData.isEmpty()) {
          throw new HttpException("serverCode=" + sCode + ";json中data为空");
        }

        return sData;
      }

      String sMsg = jsonObject.optString("msg", "");
      throw new IllegalArgumentException("sCode=" + sCode + ":sMsg=" + sMsg);
    }

    // On a transport failure, the response's cause is kept when it has one.
    if (response.getThrowable() != null) {
      throw new Exception(response.toString(), response.getThrowable());
    }

    throw new Exception(response.toString());
  }


  @Override public String call() {
    HttpClient httpClient = new HttpClient();
    Response<String> response = httpClient.post(context,url, params);

    // Only one retry, with a fresh client; whatever the second attempt returns is parsed as is.
    if (response.getCode() != 200 && response.getCode() != 0) {

      Log.w("lbclda:HttpRequest","not success access server, so try again");
      retryWait.block(1000);

      httpClient = new HttpClient();
      response = httpClient.post(context,url, params);
    }

    return parseResponse(response);
  }


  
}
