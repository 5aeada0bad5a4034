package com.ellavia;

public final class R
{
    public static final class string
    {

        public static final int app_name = 0x7f0b0022;
        public static final int wbgcLink;

        static 
        {
            wbgcLink = 0x7f0b008d;
        }

    }

}
