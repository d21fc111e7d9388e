/*
 * A checked Throwable that stores its own message field and returns it from getMessage; the
 * no-argument form leaves it null.
 */
package com.ixlefen.music_player01.format.exception;

public class AppException extends Throwable {
	private String message;
	
	public AppException(){
		
	}

	public AppException(String message){
		this.message = message;
	}
	
	public String getMessage(){
		return message;
	}
}
