/*
 * Holds one HTTP response together with a decoded data object and an optional string form; the
 * two-argument constructor sets only the response and the data, so strData stays null until
 * setStrData is called.
 */
package com.torlavel.challenge.common.api;

import org.apache.http.HttpResponse;

public class TorlaVelResponse {
	private String strData;
	private HttpResponse response;
	private Object data;
	
	public TorlaVelResponse(){
		
	}
	
	public TorlaVelResponse(HttpResponse response, Object data)
	{
		setResponse(response);
		setData(data);
	}
	
	public void setResponse(HttpResponse response) {
		this.response = response;
	}


	public HttpResponse getResponse() {
		return response;
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	public void setStrData(String strData){
		this.strData = strData;
	}
	
	public String getStrData(){
		return this.strData;
	}

}
