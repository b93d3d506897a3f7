package com.ralrevo.plus;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f050085;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_call_overlay = 0x7f07004f;
        public static int bg_overlay_tag = 0x7f070050;
        public static int ic_launcher_background = 0x7f070074;
        public static int ic_launcher_foreground = 0x7f070075;
        public static int ic_notebook = 0x7f070076;
        public static int ic_list = 0x7f070077;
    }

    public static final class id {
        private id() {}
        public static int btnClose = 0x7f080045;
        public static int btnCopyPhone = 0x7f080046;
        public static int ivCallIcon = 0x7f080078;
        public static int tvCallLabel = 0x7f0800dd;
        public static int tvCallerAddress = 0x7f0800de;
        public static int tvCallerCompany = 0x7f0800df;
        public static int tvCallerFollowUp = 0x7f0800e0;
        public static int tvCallerName = 0x7f0800e1;
        public static int tvCallerPhone = 0x7f0800e2;
        public static int tvCallerRemark = 0x7f0800e3;
    }

    public static final class layout {
        private layout() {}
        public static int layout_call_overlay = 0x7f0b001f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_业务通讯录 = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
    }
}
