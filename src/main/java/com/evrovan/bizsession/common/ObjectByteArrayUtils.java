package com.evrovan.bizsession.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns session keys and values into bytes and back by Java serialization.
 */
public class ObjectByteArrayUtils {

	/**
	 * null is written too and reads back as null. An object that is not Serializable throws
	 * NotSerializableException, which is an IOException.
	 */
	public static byte[] toBytes(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * null, as Redis gives for a missing key or field, reads as null.
	 */
	public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) {
			return null;
		}
		// Every class named in the bytes must be loadable here, or readObject throws
		// ClassNotFoundException.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
