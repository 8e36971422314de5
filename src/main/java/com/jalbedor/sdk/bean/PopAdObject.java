/*
 * Subtype of AdObject that adds no members of its own.
 */
package com.jalbedor.sdk.bean;

public class PopAdObject extends AdObject{
}
