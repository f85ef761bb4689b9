package tech.dorravik.gstalk;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class id {
        public static int appearance_stamp = 0x7f08004a;
        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f07009e;
        public static int ic_launcher_fg = 0x7f07009f;

        public static int ic_aba_salas = 0x7f07008a;
        public static int ic_aba_mensagens = 0x7f070087;
        public static int ic_aba_ptt = 0x7f070089;
        public static int ic_aba_perfil = 0x7f070088;
        public static int ic_aba_config = 0x7f070086;

        public static int ic_notificacao = 0x7f0700a7;

        public static int ic_dm_attach = 0x7f070094;
        public static int ic_dm_emoji = 0x7f070096;
        public static int ic_dm_send = 0x7f07009a;
        public static int ic_dm_mic = 0x7f070097;
        public static int ic_dm_back = 0x7f070095;
        public static int ic_dm_stop = 0x7f07009b;
        public static int ic_dm_video = 0x7f07009c;
        public static int ic_dm_phone = 0x7f070098;
        public static int ic_dm_search = 0x7f070099;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class xml {
        public static int arquivos = 0x7f130000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_GSTalk = 0x7f110227;
        public static int Theme_GSTalk_Light = 0x7f110228;
        public static int Theme_GSTalk_Yellow = 0x7f11022a;
        public static int Theme_GSTalk_White = 0x7f110229;
        private style() {}
    }

    public static final class color {
        public static int fundo = 0x7f06005e;
        public static int superficie = 0x7f060300;
        public static int destaque = 0x7f060055;
        public static int texto = 0x7f060307;
        public static int lilas = 0x7f060061;
        private color() {}
    }

    public static final class raw {
        public static int mic_close = 0x7f0f0009;
        public static int mic_open = 0x7f0f000a;
        public static int new_msg = 0x7f0f000c;
        public static int private_msg = 0x7f0f000d;
        public static int dm_open = 0x7f0f0007;
        public static int tree_nav = 0x7f0f001a;
        public static int typing_click = 0x7f0f001b;
        public static int ptt_start = 0x7f0f0011;
        public static int ptt_stop = 0x7f0f0012;
        public static int ptt_busy = 0x7f0f000e;
        public static int ptt_incoming = 0x7f0f000f;
        public static int ptt_over = 0x7f0f0010;
        public static int ring = 0x7f0f0014;
        public static int ringback = 0x7f0f0015;
        public static int call_connected = 0x7f0f0001;
        public static int call_ended = 0x7f0f0002;
        public static int call_missed = 0x7f0f0003;
        public static int call_no_answer = 0x7f0f0004;
        public static int room_join = 0x7f0f0016;
        public static int room_leave = 0x7f0f0017;
        public static int user_join = 0x7f0f001c;
        public static int user_leave = 0x7f0f001d;
        public static int server_join = 0x7f0f0018;
        public static int server_leave = 0x7f0f0019;
        public static int connection_lost = 0x7f0f0005;
        public static int connection_restored = 0x7f0f0006;
        public static int announcement = 0x7f0f0000;
        public static int record_start = 0x7f0f0013;
        public static int msg_sent = 0x7f0f000b;
        public static int voice_send = 0x7f0f001f;
        public static int voice_discard = 0x7f0f001e;
        public static int error_sound = 0x7f0f0008;
        private raw() {}
    }
}
