/*
 * Holds a list of PushMessageData entries under a field that is also named pushmessage.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

public class PushMessage {
  public List<PushMessageData> pushmessage;
}
