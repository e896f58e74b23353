package com.rendario.totalfootball.commonresource;

public final class R {
    private R(){
    }
    public static final class mipmap {
        public static final int game_icon=0x7f0d0000;
        public static final int splash_background=0x7f0d0003;
        public static final int splash_content=0x7f0d0004;

        private mipmap(){
        }
    }
    public static final class string {
        public static final int gala_app_name=0x7f0f0060;
        private string(){
        }
    }
}
