/*
 * Serializable callback that receives a byte array through its one method.
 */
package com.selsadex.callback;

import java.io.Serializable;

public interface BytesCallback extends Serializable {
    void onBytes(byte[] bytes);
}
