/*
 * CORBA helper that marshals a BISException as an exception type whose only member is a single
 * string, the exception's message. read and write define that wire form, and type builds and
 * caches the matching TypeCode under id(). insert and extract move values in and out of an Any
 * through the same write and read.
 */
package com.renmeno.ebxml.utils;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for : BISException
 * 
 */

public abstract class BISExceptionHelper {

    public static TypeCode _type;

    public static BISException read(InputStream _input)
    {
        return new BISException(_input.read_string());
    }

    public static void write(OutputStream _output, BISException value)
    {
        // Only the message string crosses the wire; errorCode is not written, so read returns an
        // exception whose code is 0.
        _output.write_string(value.getMessage());
    }

    public static TypeCode type()
    {
        // The TypeCode is built on first use and reused after that; ORB.init() with no arguments
        // returns the singleton ORB.
        if (_type == null)
        {
            ORB orb = ORB.init();
            StructMember[] members = { 
                new StructMember("value", orb.get_primitive_tc(TCKind.tk_string), null)
             };

             _type = orb.create_exception_tc(id(), "BISException", members);
        }
        return _type;
    }

    public static void insert(Any any, BISException value)
    {
    	
        OutputStream output = any.create_output_stream();
        write(output, value);
        any.read_value(output.create_input_stream(), type());
    }
    
    public static BISException extract(Any any)
    {
        // A TypeCode mismatch raises BAD_OPERATION instead of reading bytes laid out for another
        // type.
        if (!any.type().equal(type()))
        {
            throw new BAD_OPERATION();
        }
        return read(any.create_input_stream());
    }

    public static String id()
    { 
        return "IDL:com/sybase/bis/utils/BISException:1.0"; 
    }

}
