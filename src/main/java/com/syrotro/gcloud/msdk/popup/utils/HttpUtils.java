/*
 * Downloads a URI into a file and runs blocking GET and POST requests whose whole response body
 * comes back as a string. A download writes to a temporary file in the target directory and
 * renames it into place only after the full body has been read, so the final name never holds a
 * partial file. Requests return a Response that pairs the status with the body, or
 * HTTP_STATE_CODE_IO_ERROR with the exception text when an IOException occurs. Every failure is
 * logged through MSDKPopupLog, and streams are closed with CloseableUtils in finally blocks.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static final int     HTTP_STATE_CODE_SUCC = 0;

    /**
     * Sentinel stored in Response.status when a request throws IOException; it can't collide with
     * a real HTTP status, which is always positive.
     */
    public static final int     HTTP_STATE_CODE_IO_ERROR = -1;


    public static boolean downloadFile(Uri url,String finalPath) {
        return HttpUtils.downloadFile(url,new File(finalPath));
    }

    /**
     * Splits the file into parent and name; a bare name such as "a.png" has a null parent, which
     * the empty-directory check below rejects.
     */
    public static boolean downloadFile(Uri url,File finalFile) {
        return HttpUtils.downloadFile(url,finalFile.getParent(),finalFile.getName());
    }

    /**
     * 下载文件，并存储到指定位置
     * @param url    文件源 Uri
     * @param directory 存储路径
     * @param filename 存储的文件名
     */
    public static boolean downloadFile(Uri url,String directory, String filename) {
        // Each precondition logs and returns false before any directory or network work is done.
        if(url == null){
            MSDKPopupLog.e("downloadFile failed: uri is null!");
            return false;
        }
        if(TextUtils.isEmpty(directory)){
            MSDKPopupLog.e("downloadFile failed: outDir is empty!");
            return false;
        }
        if(TextUtils.isEmpty(filename)){
            MSDKPopupLog.e("downloadFile failed: fileName is empty!");
            return false;
        }

        File dir = new File(directory);
        // Missing directories are created, including parents; an existing directory is used as is.
        if(!dir.exists()){
            boolean succ = dir.mkdirs();
            if(!succ){
                MSDKPopupLog.e("downloadFile failed: can not mkdirs dir");
                return false;
            }
        }

        File tempFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // The connection is opened before the temp file is created, so a connect failure
            // leaves no file behind, and tempFile is still null in the catch block.
            inputStream = new URL(url.toString()).openConnection().getInputStream();
            // The temp name is the current millis prefixed to the final name (millis 12345 and
            // "a.png" give "12345a.png"), and it sits in the same directory so the later rename
            // stays within one folder.
            tempFile = new File(directory,System.currentTimeMillis()+filename);
            if(tempFile.exists()){
                tempFile.delete();
            }

            boolean succ = tempFile.createNewFile();
            if(!succ){
                MSDKPopupLog.e("downloadFile failed: can not create tmpFile");
                return false;
            }

            outputStream = new FileOutputStream(tempFile);
            byte[] inOutbuff = new byte[4096];
            int size = -1;
            // The loop ends when read returns -1 at end of stream, and also if it returns 0.
            while ((size = inputStream.read(inOutbuff)) > 0) {
                outputStream.write(inOutbuff, 0, size);
            }
            outputStream.flush();
        } catch (IOException e){
            MSDKPopupLog.e("downloadFile failed: "+e.toString());
            // A partial temp file is removed when the copy fails midway.
            if(tempFile != null && tempFile.exists()){
                tempFile.delete();
            }
            return false;
        }finally {
            try {
                // Either stream may still be null here if the failure came before it was opened.
                CloseableUtils.closeIO(inputStream,outputStream);
            } catch (IOException e) {
                MSDKPopupLog.e("closeIO failed: "+e.toString());
            }
        }
        // tempFile is only reached non-null here, because every earlier failure path has already
        // returned.
        if(!tempFile.exists()){
            return false;
        }
        // The rename publishes the finished download; if it fails, the temp file is deleted so no
        // stray copy is left.
        if(!tempFile.renameTo(new File(directory,filename))){
            MSDKPopupLog.e("downloadFile failed: can not move tempFile");
            tempFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Result of doGet/doPost: status is either conn.getResponseCode() or HTTP_STATE_CODE_IO_ERROR,
     * and content is the body text or the exception text.
     */
    public static class Response{
        public static final           int      HTTP_OK = 200;
        public int status;
        public String content;

        public Response(int status, String content) {
            this.status = status;
            this.content = content;
        }
    }

    /**
     * The body is read before the status code is queried. HttpURLConnection.getInputStream throws
     * for 4xx/5xx replies, so those come back as HTTP_STATE_CODE_IO_ERROR and not as the server's
     * code.
     */
    public static Response doGet(Uri url){
        InputStream inputStream = null;
        ByteArrayOutputStream bytelength = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestMethod("GET");
            inputStream = conn.getInputStream();
            byte[] buff = new byte[4096];
            int size = -1;
            bytelength = new ByteArrayOutputStream();
            while ((size = inputStream.read(buff)) > 0) {
                bytelength.write(buff, 0, size);
            }
            bytelength.flush();
            // ByteArrayOutputStream.toString() decodes the body with the platform default charset.
            Response response = new Response(conn.getResponseCode(),bytelength.toString());
            return response;
        }catch (IOException e){
            MSDKPopupLog.e("doGet failed: "+e.toString());
            return new Response(HTTP_STATE_CODE_IO_ERROR,e.toString());
        }finally {
            try {
                CloseableUtils.closeIO(inputStream,bytelength);
            } catch (IOException e) {
                MSDKPopupLog.e("doGet, closeIO failed: "+e.toString());
            }
        }
    }

    /**
     * Sends params as a UTF-8 JSON request body and reads the reply the same way doGet does.
     */
    public static Response doPost(Uri url,String params){
        InputStream inputStream = null;
        ByteArrayOutputStream bytelength = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.connect();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            bufferedWriter.write(params);
            try{
                // Closing the writer flushes the buffered params and closes the request stream,
                // and this must happen before getInputStream so the full body is sent before the
                // reply is read.
                CloseableUtils.closeIO(bufferedWriter);
            }catch (IOException e){
                MSDKPopupLog.e("doPost, close writer failed: "+e.toString());
            }

            inputStream = conn.getInputStream();
            byte[] buff = new byte[4096];
            int size = -1;
            bytelength = new ByteArrayOutputStream();
            while ((size = inputStream.read(buff)) > 0) {
                bytelength.write(buff, 0, size);
            }
            bytelength.flush();
            return new Response(conn.getResponseCode(),bytelength.toString());
        }catch (IOException e){
            MSDKPopupLog.e("doPost failed: "+e.toString());
            return new Response(HTTP_STATE_CODE_IO_ERROR,e.toString());
        }finally {
            try {
                CloseableUtils.closeIO(inputStream,bytelength);
            } catch (IOException e) {
                MSDKPopupLog.e("doPost, closeIO failed: "+e.toString());
            }
        }
    }


}
