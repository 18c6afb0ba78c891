/*
 * Runs HTTP GET requests for ServerCommand objects with Apache HttpClient. sendServerCommand reads
 * the whole response as text through get and readString. It maps unreachable hosts and HTML error
 * pages to messages sent through the command, and otherwise hands the text to
 * command.parseResults. fetchContent instead passes the unread HttpEntity from getContent to
 * command.handleContent. Only sendServerCommand sets the "networkOperationInProgressKey" app
 * property, and it removes it when done.
 */
package com.drabevia.android.rclibrary.network;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.RCSingleton;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkConnection
{
    /**
     * Sentinel strings that get returns in place of a body, so sendServerCommand can tell failures
     * from content.
     */
    private static final String UnknownHostExceptionKey = "UnknownHostExceptionKey";
    private static final String SSLExceptionKey = "SSLExceptionKey";
    private static final String TAG = "NetworkConnection";

    //sends the server command to the server and lets the command parse the response
    public synchronized boolean sendServerCommand(ServerCommand command)
    {
        boolean ret = false;
        RCSingleton singleton = RCSingleton.getInstance();
        // Locks the RCSingleton instance as well as this object, so callers on different
        // NetworkConnection instances also run one at a time while they obtain the same instance.
        synchronized(singleton)
        {
            // Removed in the finally below, so the flag is cleared even when parsing throws.
            AppProperties.getInstance().setAppProperty("networkOperationInProgressKey",true);

            String urlStr = command.getURL();
            String scheme = command.getURLScheme();
            // get does not throw. It returns the body, a sentinel key, or "" for any other
            // failure, and "" falls through to parseResults.
            String data = get(scheme,urlStr,command.shouldUrlEncode());
            try
            {
                if (data.equals(UnknownHostExceptionKey))
                {
                    command.sendEmptyMessage(Constants.message_UnableToReachServer);
                }
                else if (data.equals(SSLExceptionKey))
                {
                    command.sendEmptyMessage(Constants.message_UnableToReachServer);
                }
                else if (data.startsWith("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">"))
                {
                    command.sendEmptyMessage(Constants.message_OperationFailed);
                }
                else if(data.startsWith("<!DOCTYPE html"))
                {
                    command.sendEmptyMessage(Constants.message_OperationFailed);
                }
                else
                {
                    ret = command.parseResults(data);
                }
            }
            //in case parsing the response fails
            catch (Throwable e)
            {
                // ret stays false, so the caller gets false together with the OperationFailed
                // message.
                command.sendEmptyMessage(Constants.message_OperationFailed);
            }

            //clear the network-operation-in-progress flag
            finally
            {
                AppProperties.getInstance().removeAppProperty("networkOperationInProgressKey");
            }
        }

        return ret;
    }

    //fetches raw content for the command and lets the command handle it
    public boolean fetchContent(ServerCommand command)
    {
        boolean ret = false;

        // Unlike sendServerCommand, there is no locking or progress flag here. getContent returns
        // null on any failure, and handleContent receives that null.
        String urlStr = command.getURL();
        String scheme = command.getURLScheme();
        HttpEntity entity = getContent(scheme,urlStr,command.shouldUrlEncode());
        try
        {
            ret = command.handleContent(entity);
        }
        catch (Throwable e)
        {
        }

        return ret;
    }

    private HttpEntity getContent(String scheme, String url, boolean encode)
    {
        HttpEntity ret = null;

        HttpClient httpClient = null;

        try
        {
            HttpGet httpGet = null;

            if(encode)
            {
                URI uri = new URI(scheme,url,null);
                httpGet = new HttpGet(uri);
            }
            else
            {
                String actualUrl = scheme + ":" + url;
                httpGet = new HttpGet(actualUrl);
            }

            httpClient = new DefaultHttpClient();

            HttpResponse response = httpClient.execute(httpGet);
            // The entity is returned unread, so consuming its stream is left to the caller.
            ret = response.getEntity();
        }

        catch (SSLException e)
        {
        }
        catch (Throwable e)
        {
        }
        return ret;
    }

    private String get(String scheme, String url, boolean encode)
    {
        String data = "";
        try
        {
            HttpGet httpGet = null;
            HttpClient httpClient = null;

            if(encode)
            {
                URI uri = new URI(scheme,url,null);
                httpGet = new HttpGet(uri);
            }
            else
            {
                String actualUrl = scheme + ":" + url;
                httpGet = new HttpGet(actualUrl);
            }

            // A new client is built for each request; none is shared between calls.
            httpClient = new DefaultHttpClient();

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            data = readString(entity.getContent());
        }

        catch (UnknownHostException e)
        {
            // Lets sendServerCommand report an unreachable server instead of parsing an empty
            // body.
            data = UnknownHostExceptionKey;

        }
        catch (SSLException e)
        {
            // An SSL failure returns the same key as an unknown host, so it too produces
            // message_UnableToReachServer.
            data = UnknownHostExceptionKey;
        }
        catch (Throwable e)
        {
        }
        return data;
    }

    private String readString(InputStream is) throws IOException
    {
        // Reads lines with the platform default charset and an 8192-char buffer, ending each line
        // with "\n", so "a\r\nb" becomes "a\nb\n". A read error midway returns the lines read so
        // far, and the stream is closed in the finally.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        }

        catch (SSLException e)
        {

        }
        catch (IOException e)
        {

        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
        return sb.toString();
    }
}
