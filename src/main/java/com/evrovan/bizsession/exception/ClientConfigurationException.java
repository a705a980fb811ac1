package com.evrovan.bizsession.exception;

/**
 * 
 * 客户端配置异常类
 *
 */
public class ClientConfigurationException extends RuntimeException
{
	/**
	 * Constructs a ClientConfigurationException
	 */
	public ClientConfigurationException()
	{
		super();
	}

	/**
	 * Constructs a ClientConfigurationException
	 * 
	 * @param message the detail message
	 */
	public ClientConfigurationException(String message)
	{
		super(message);
	}

	/**
	 * Constructs a ClientConfigurationException
	 * 
	 * @param cause the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method).
	 */
	public ClientConfigurationException(Throwable cause)
	{
		// A null cause gives a null message here, without a NullPointerException.
		this(cause == null ? null : cause.toString(), cause);
	}

	/**
	 * Constructs a ClientConfigurationException
	 * 
	 * @param message the detail message
	 * @param cause the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method).
	 */
	public ClientConfigurationException(String message, Throwable cause)
	{
		// The cause is appended to the message text and also kept in its own field, which getCause
		// returns.
		super(message + " (Caused by " + cause + ")");
		this.cause = cause;
	}

	/** 序列化ID */
	private static final long serialVersionUID = 1L;

	/** cause exception */
	protected Throwable cause = null;

	/**
	 * Get the nested cause <code>Throwable</code>.
	 */
	@Override
	public Throwable getCause()
	{
		return cause;
	}

}
