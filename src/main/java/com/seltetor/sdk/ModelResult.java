/*
 * Gson fills these private fields from the response keys.
 */
package com.seltetor.sdk;

/**
 * The API's answer: {"success": ..., "message": ...}.
 */
public class ModelResult
{
  private boolean success;
  private String message;
}
