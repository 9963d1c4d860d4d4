package com.pelbenia.hookscan;

import org.json.JSONObject;

/**
 * Holds the status code and the parsed JSON body of a spotter network request.
 */
public final class TypedHolder {
  public Object content; public int code;
  public TypedHolder(int status, JSONObject body) { code=status; content=body; }
}
