/*
 * Single-method callback that signals completion without passing any result.
 */
package org.selmevan.crashtv.interfaces;

public interface IAutoSourceCallback {
    void done();
}
