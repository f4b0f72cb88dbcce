/*
 * Parses XML from a file path, an open stream or a string through android.util.Xml into a
 * caller-supplied SAX handler. Each method returns that same handler, so the caller reads the
 * parsed data from the handler's own state. Invalid arguments return the handler without parsing.
 * Parse and I/O errors are printed rather than thrown.
 */
package com.unionpay.upomp.bypay.sax;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParser {
	public static String parserTag;
	
	
	/**
	 * 根据路径解析XML文件
	 */
	public static final DefaultHandler parserByPath(String xmlPath, DefaultHandler deHandler){
		// A null, empty or whitespace-only path, or a null handler, skips parsing.
		boolean isCorrect = xmlPath != null && !xmlPath.trim().equals("") && deHandler != null;
		if(isCorrect){
			InputStream inputStream = null;
			try {
			    inputStream = new FileInputStream(xmlPath);
			    Xml.parse(inputStream,
			            Xml.Encoding.UTF_8, deHandler);
			} catch (IOException e) {
			    e.printStackTrace();
			} catch (SAXException e) {
			    e.printStackTrace();
			} finally {
			    try {
			        if (inputStream != null) {
			            inputStream.close();
			        }
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
		}
		return deHandler;
	}
	
	
	/**
	 * 根据输入流解析XML
	 */
	public static final DefaultHandler parserByStream(InputStream inputStream, DefaultHandler deHandler){
		boolean isCorrect = inputStream != null && deHandler != null;
		if(isCorrect){
			try {
			    Xml.parse(inputStream,
			            Xml.Encoding.UTF_8, deHandler);
			     // Closes the caller's stream after a successful parse; the caller must not reuse
			     // it.
			     inputStream.close();
			} catch (IOException e) {
			    e.printStackTrace();
			} catch (SAXException e) {
			    e.printStackTrace();
			}
		}
		return deHandler;
	}
	
	/**
	 * 根据字符串解析XML
	 */
	public static final DefaultHandler parserByString(String content, DefaultHandler deHandler){
		boolean isCorrect = content != null && deHandler != null;
		if(isCorrect){
			try {
				// A string needs no encoding argument, since it is already decoded text.
				Xml.parse(content, deHandler);
			} catch (SAXException e) {
			    e.printStackTrace();
			}
		}
		return deHandler;
	}
}
