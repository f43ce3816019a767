package com.lanrovo.calltaxi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanrovo.calltaxi.permission.C2D_MESSAGE";
    }
}
