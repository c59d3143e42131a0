/*
 * Streamable holder that lets a BISException travel as a CORBA out or inout argument. Reading,
 * writing and the TypeCode all go through BISExceptionHelper, so the wire form is only the message
 * string.
 */
package com.renmeno.ebxml.utils;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Holder class for : BISException
 * 
 */
public final class BISExceptionHolder implements Streamable {

    public BISException value;

    public BISExceptionHolder()
    {
    }

    public BISExceptionHolder(BISException _value)
    {
        value = _value;
    }

    public TypeCode _type()
    {
        return BISExceptionHelper.type();
    }

    public void _read(InputStream _input)
    {
        value = BISExceptionHelper.read(_input);
    }

    public void _write(OutputStream _output)
    {
        BISExceptionHelper.write(_output, value);
    }

}
