/*
 * Holds COM-style result codes as long constants, so the values with the high bit set, such as
 * 0x80004005L, stay positive instead of wrapping to negative as an int would.
 */
package com.seldarex.unarchiver;

public class Constants
{
    public static final long S_FALSE = 1;
    public static final long S_OK = 0;
    public static final long E_ABORT = 0x80004004L;
    public static final long E_FAIL = 0x80004005L;
    public static final long E_INVALIDARG = 0x80070057L;
    public static final long STG_E_INVALIDFUNCTION = 0x80030001L;
    public static final long E_OUTOFMEMORY = 0x8007000EL;
    public static final long E_NOTIMPL = 0x80004001L;
    public static final long E_NOINTERFACE = 0x80004002L;

    public Constants()
    {
    }
}
