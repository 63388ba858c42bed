/*
 * Holds a list of PushMessageData entries under the pushmessages field.
 */
package com.pelrilin.android.iportal.json;

import java.util.List;

public class PushMessages {
  public List<PushMessageData> pushmessages;
}
