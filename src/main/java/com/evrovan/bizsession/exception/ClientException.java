package com.evrovan.bizsession.exception;

/**
 * 
 * 客户端异常类
 *
 */
public class ClientException extends RuntimeException
{
	/**
	 * Constructs a ClientException
	 * 
	 * @param message the detail message
	 */
	public ClientException(String message)
	{
		super(message);
	}

	/**
	 * Constructs a ClientException
	 * 
	 * @param cause the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method).
	 */
	public ClientException(Throwable cause)
	{
		// Unchecked, so callers need not declare it. With a non-null cause, the message becomes
		// the cause's toString().
		super(cause);
	}

	/** 序列化ID */
	private static final long serialVersionUID = 1L;

}
