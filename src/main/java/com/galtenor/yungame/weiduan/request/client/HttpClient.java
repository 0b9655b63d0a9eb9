/*
 * Sends POST requests with HttpURLConnection and reports I/O failures as a Response instead of
 * throwing. Form posts go through postForm, which URL-encodes the parameters. When the host name
 * can't be resolved, it retries through postWithHttpDns, which swaps the host for an IP from
 * HTTPDNS and checks TLS against the original name. Uploads go through uploadZipFile, which writes
 * a single-part multipart body. Each method opens its own connection and disconnects it in
 * finally, so calls share no state.
 */
package com.galtenor.yungame.weiduan.request.client;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.request.TlsSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpClient  {

    /**
     * Common setup: 10 s connect and read timeouts, no caching, and the global redirect setting
     * copied onto this connection.
     */
    private static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }


    /**
     * Body layout is --boundary, part headers naming the field logcat and the file name, a blank
     * line, the raw file bytes, then --boundary--. A random UUID boundary makes a clash with the
     * file content unlikely.
     */
    private Response<String> uploadZipFile(String requestURL, File file) {

        Log.d("lbclda:HttpClient","uploadZipFile : "  + requestURL + " file:" +file);

        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = UUID.randomUUID().toString();
        DataOutputStream ds = null;
        DataInputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(requestURL);
            // Bounded like every other request, so a server that stalls can't hold the caller.
            connection = openConnection(url);
            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            StringBuilder result = new StringBuilder();
            String line;

            connection.setRequestProperty("Charsert", "UTF-8");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // getOutputStream connects and sends the headers, so every setRequestProperty call has
            // to come before it.
            ds = new DataOutputStream(connection.getOutputStream());
            ds.writeBytes(twoHyphens + boundary + end);

            ds.writeBytes("Content-Disposition: form-data; " + "name=\"" + "logcat" + "\"; filename=\"" + file.getName() + "\"");
            ds.writeBytes(end);
            ds.writeBytes("Content-Type: multipart/form-data");
            ds.writeBytes(end);
            ds.writeBytes("Content-Length: " + file.length());
            ds.writeBytes(end);
            ds.writeBytes(end);
            ds.flush();

            // Copies the file in chunks of up to 4096 bytes until read returns -1.
            byte[] buffer = new byte[4096];
            inputStream = new DataInputStream(new FileInputStream(file));
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
            }
            ds.writeBytes(end + twoHyphens + boundary + twoHyphens + end);

            ds.flush();

            // Reading the reply completes the request. For a status of 400 or above,
            // getInputStream throws IOException, so such replies land in the catch below with code
            // -1 rather than their HTTP status.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            Log.d("lbclda:HttpClient", "result : " + result);
            // The body goes into the message, not data, and its line breaks are lost because
            // readLine strips them.
            return Response.fromCode(connection.getResponseCode(), result.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("lbclda:HttpClient", "error " + e.toString());
            return  Response.fromThrowable(e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    public Response<String> post(Context context,String url, Map<String, String> params) {
        Log.d("lbclda:HttpClient","  url: " + url + ", param: " + params);
            
        return postForm(context,url, params);

    }

    public Response<String> uploadZip(String url, File file) {
        
        return this.uploadZipFile(url, file);
        
    }
    



    /**
     * The form body is key=value pairs joined by &, each side URL-encoded with the platform
     * default charset. For example, {a="b c", d="e"} is written as a=b+c&d=e in the map's
     * iteration order. An empty map sends an empty body.
     */
    public Response<String> postForm(Context context,String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            URL realUrl = new URL(url);
            
            connection = openConnection(realUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            final Charset charset = Charset.defaultCharset();
            final String charsetName = charset.name();
            int i = 0;
            for (String key : params.keySet()) {
                if (i > 0) {
                    outputStream.writeByte('&');
                }
                outputStream.writeBytes(URLEncoder.encode(key, charsetName));
                outputStream.writeByte('=');
                final String value = params.get(key);
                outputStream.writeBytes(URLEncoder.encode(value, charsetName));
                ++i;
            }

            // getResponseCode sends the request and waits for the status line.
            final int responseCode = connection.getResponseCode();
            // Only 200 yields data, built from the body's lines joined without line breaks. Any
            // other status returns fromCode with the status text and null data, which HttpRequest
            // treats as a failed transport and retries once.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                return Response.createWithData(
                        responseCode, connection.getResponseMessage(), builder.toString());
            } else {
                return Response.fromCode(responseCode, connection.getResponseMessage());
            }
        } catch (UnknownHostException exception) {
            exception.printStackTrace();
            // DNS lookup failed, retry with an IP resolved via HTTPDNS
            return postWithHttpDns(context,url,params);
        } catch (IOException exception) {
            exception.printStackTrace();
            return Response.fromThrowable(exception);
        } finally {
            // This finally also runs after the HTTPDNS fallback returns; the fallback works on its
            // own connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The url has to be https, because the opened connection is cast to HttpsURLConnection. The
     * service is fetched with the application context rather than the caller's context.
     */
    public Response<String> postWithHttpDns(Context context,String url, Map<String, String> params) {
        Log.i("lbclda:HttpClient", "httpDnsPost :" + url);
        HttpsURLConnection connection = null;
        try {
            Context applicationContext = context.getApplicationContext();

            HttpDnsService service = HttpDns.getService(applicationContext, "YOUR_HTTPDNS_ACCOUNT_ID");


            URL realUrl = new URL(url);

            String oldHost = realUrl.getHost();
            Log.i("lbclda:HttpClient", "httpDnsPost :" + oldHost);

            // When this yields null, no request is sent and the method returns code 406.
            String httpDnsIp = service.getIpByHostAsync(oldHost);
            Log.i("lbclda:HttpClient", "ip : " + httpDnsIp);
            Log.i("lbclda:HttpClient", "realUrl :" + realUrl);

            if (httpDnsIp != null) {
                Log.d("lbclda:HttpClient",
                        "Get IP: " + httpDnsIp + " for host: " + realUrl.getHost() + " from HTTPDNS successfully!");
                // Only the first occurrence of the host text in the URL string is replaced by the
                // IP.
                String newUrl = url.replaceFirst(realUrl.getHost(), httpDnsIp);
                // 通过HTTPDNS获取IP成功，进行URL替换和HOST头设置

                // 初始化HttpsURLConnection
                connection = (HttpsURLConnection) new URL(newUrl).openConnection();
                // 设置请求的HOST头字段
                connection.setRequestProperty("Host", realUrl.getHost());
                // Same settings as openConnection, set by hand because this connection is opened
                // directly on the IP URL.
                connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestMethod("POST");

                connection.setRequestProperty("Host", oldHost);
                connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                // The socket factory is built with the connection itself, before the hostname
                // verifier is set.
                TlsSocketFactory socketFactory = new TlsSocketFactory(connection);
                connection.setSSLSocketFactory(socketFactory);

                final HttpsURLConnection hostConnection = connection;
                // verify the certificate against the original host name instead of the IP
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // The name comes from the Host header set above, falling back to the URL's
                        // host. Since the URL now holds the IP, the default verifier would
                        // otherwise compare the certificate with the IP.
                        String host = hostConnection.getRequestProperty("Host");
                        if (null == host) {
                            host = hostConnection.getURL().getHost();
                        }
                        return HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(host, session);
                    }
                });


                // From here, the body writing and reply handling are the same as in postForm,
                // giving the same codes for the same replies.
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                final Charset charset = Charset.defaultCharset();
                final String charsetName = charset.name();
                int i = 0;
                for (String key : params.keySet()) {
                    if (i > 0) {
                        outputStream.writeByte('&');
                    }
                    outputStream.writeBytes(URLEncoder.encode(key, charsetName));
                    outputStream.writeByte('=');
                    final String value = params.get(key);
                    outputStream.writeBytes(URLEncoder.encode(value, charsetName));
                    ++i;
                }

                final int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    return Response.createWithData(
                            responseCode, connection.getResponseMessage(), builder.toString());
                } else {
                    return Response.fromCode(responseCode, connection.getResponseMessage());
                }
            } else {
                return Response.fromCode(406, "httpDns get ip is null");
            }

        } catch (IOException exception) {
            exception.printStackTrace();
            return Response.fromThrowable(exception);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    



}
