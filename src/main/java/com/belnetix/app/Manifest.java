/*
 * Holds a permission name as a string constant that other code can reference.
 */
package com.belnetix.app;

public final class Manifest 
{
  public Manifest ()
  {
  }

  public static final class permission 
  {
    /**
     * The value is the package name followed by the field's own name.
     */
    public static final java.lang.String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.belnetix.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
