/*
 * Wraps Java object serialization for files resolved against
 * AppProperties.getInstance().getFileDir(). The String-based store, load and delete do the file
 * work and swallow every error. The DataObject overloads route through getData, setData and
 * getStoreName. The ImageBitmapData helpers prefix the name with "ImageBitmapData_". A null result
 * from load is the only sign of failure a caller gets.
 */
package com.drabevia.android.rclibrary.persistence;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.DataObject;
import com.drabevia.android.rclibrary.model.ImageBitmapData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * PersistentStorage stores serializable objects in files in the application's file
 * directory and loads them again, using the name of the store as the file name.
 */
public class PersistentStorage
{
    private static final String TAG = PersistentStorage.class.getSimpleName();

    /**
     * Opening the stream truncates any existing file of that name, so a failure during writeObject
     * can leave a partial file, and the caller is not told.
     */
    public static void store(Serializable serializable, String name)
    {
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try
        {
            File outFile = new File(AppProperties.getInstance().getFileDir(),name);

            fileOut = new FileOutputStream(outFile);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(serializable);

        }
        catch(Throwable e)
        {

        }
        finally
        {
            // out is closed before fileOut so that ObjectOutputStream flushes its buffered bytes
            // into the file first.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Throwable e)
                {

                }
            }
            if (fileOut != null)
            {
                try
                {
                    fileOut.close();
                }
                catch (Throwable e)
                {

                }
            }
        }
    }

    /**
     * Returns null when the file is missing or unreadable, or when its class cannot be
     * deserialized; callers must treat null as nothing stored.
     */
    public static Serializable load(String name)
    {
        Serializable ret = null;
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try
        {
            File inFile = new File(AppProperties.getInstance().getFileDir(),name);

            fileIn = new FileInputStream(inFile);
            in = new ObjectInputStream(fileIn);
            ret = (Serializable)in.readObject();
        }
        catch(IOException e)
        {

        }
        catch (Throwable e)
        {

        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Throwable e)
                {

                }
            }
            if (fileIn != null)
            {
                try
                {
                    fileIn.close();
                }
                catch (Throwable e)
                {

                }
            }
        }

        return ret;
    }

    public static ImageBitmapData loadImageBitmapData(String name) {
        // Name "logo" reads the file "ImageBitmapData_logo". An ImageBitmapData is built only when
        // something was loaded; otherwise null is returned.
        String fileName = "ImageBitmapData_" + name;
        Serializable saved  = load(fileName);
        ImageBitmapData imageBitmapData = null;
        if (saved != null) {
            imageBitmapData = new ImageBitmapData();
            imageBitmapData.setData(saved);
        }

        return  imageBitmapData;
    }

    public static void deleteImageBitmapData(String name) {
        String fileName = "ImageBitmapData_" + name;
        PersistentStorage.delete(fileName);
    }

    public static void store(DataObject dataObject)
    {
        store(dataObject.getData(), dataObject.getStoreName());
    }

    public static void load(DataObject dataObject)
    {
        // Leaves dataObject unchanged when nothing loads, so values set by its constructor survive
        // a missing file.
        Serializable serializable = load(dataObject.getStoreName());
        if (serializable != null)
        {
            dataObject.setData(serializable);
        }
    }

    public static void delete(String storeName)
    {
        try
        {
            File file = new File(AppProperties.getInstance().getFileDir(), storeName);
            // A missing file is skipped and a failed delete is ignored, so a repeated call does
            // nothing.
            if(file.exists())
            {
                file.delete();
            }
        }
        catch (Throwable e)
        {

        }
    }

    public static void delete(DataObject dataObject)
    {
        delete(dataObject.getStoreName());
    }
}
