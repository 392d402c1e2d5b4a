/*
 * Holds a server reply as a success flag, a message, a subscription id and a payload of any type;
 * the no-argument constructor leaves success false, message and data null and the id 0.
 */
package com.torronex.amenapp.models;

import java.io.Serializable;

public class Response implements Serializable
{
	/**
	 * Each key string equals the name of the field that holds its value, e.g. "subscriptionid" for
	 * subscriptionid.
	 */
	public static final String dataName = "data";
	public static final String messageName = "message";
	public static final String successName = "success";
	public static final String subscriptionName = "subscriptionid";
	
	public static final String modelName = "response";
	private static final long serialVersionUID = -690055733594173015L;
	
	private boolean success = false;
	private String message;
	private int subscriptionid;
	private Object data;
	
	public Response()
	{
		
	}
	
	/**
	 * Takes the payload as a String but stores it in the Object field, so getData returns that
	 * String until setData replaces it.
	 */
	public Response(boolean status, String message, String data, int subscriptionIdValor)
	{
		this.success = status;
		this.message = message;
		this.data = data;
		this.subscriptionid = subscriptionIdValor;
	}
	
	public boolean isSuccess() 
	{
		return success;
	}
	public void setSuccess(boolean success) 
	{
		this.success = success;
	}
	public String getMessage() 
	{
		return message;
	}
	public void setMessage(String message) 
	{
		this.message = message;
	}
	public int getSubscriptionId() 
	{
		return subscriptionid;
	}
	public void setSubscriptionId(int subscriptionid)
	{
		this.subscriptionid = subscriptionid;
	}
	public Object getData() 
	{
		return data;
	}
	public void setData(Object data) 
	{
		this.data = data;
	}
}
