/*
 * serializeObject writes one object graph to a byte array; the Base64 pair wraps that result as
 * text and reverses it, reading the object back from the decoded bytes.
 */
package it.drabevan.android.midalib.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to bytes and to Base64 text. Failures give null instead of an exception.
 */
public class SerializationHelpers {

    public static byte[] serializeObject(Serializable obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing flushes the stream's buffered data, so toByteArray below sees the complete
            // output.
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            // The error is only printed; the caller sees null.
            e.printStackTrace();
        }
        return null;
    }

    public static String serializeStringB64(Object obj) {
        byte[] data = serializeObject((Serializable) obj);
        // NO_WRAP gives a single line with no newlines; deserializeStringB64 decodes with the same
        // flag.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static Object deserializeStringB64(String b64) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(b64, Base64.NO_WRAP)));
            Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
