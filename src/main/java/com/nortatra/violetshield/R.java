package com.nortatra.violetshield;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int onpresslist = 2131035045;
    }

    public static final class drawable {
        private drawable() {}

        public static int baseline_store_24 = 2131165305;
        public static int bg = 2131165306;
        public static int bg_grid_normal = 2131165307;
        public static int bg_grid_selected = 2131165308;
        public static int bgon = 2131165309;
        public static int bgpopup = 2131165310;
        public static int bgwindows = 2131165311;
        public static int blueicon = 2131165312;
        public static int buttonshape = 2131165321;
        public static int forlisticon = 2131165346;
        public static int ic_launcher_background = 2131165361;
        public static int iconadd = 2131165371;
        public static int iconapp = 2131165372;
        public static int iconaudio = 2131165373;
        public static int iconback = 2131165374;
        public static int iconchakra = 2131165375;
        public static int iconchakraclean = 2131165376;
        public static int iconchkbalancing = 2131165377;
        public static int iconchkclearing = 2131165378;
        public static int iconclearing = 2131165379;
        public static int icondefault = 2131165380;
        public static int icondial = 2131165381;
        public static int iconemo = 2131165382;
        public static int iconemotion = 2131165383;
        public static int iconfitness = 2131165384;
        public static int iconfreq = 2131165385;
        public static int iconhome = 2131165386;
        public static int iconjoyful = 2131165387;
        public static int iconmeditation = 2131165388;
        public static int iconmental = 2131165389;
        public static int iconmentalboost = 2131165390;
        public static int iconpeaceful = 2131165391;
        public static int iconphy = 2131165392;
        public static int iconpreset = 2131165393;
        public static int iconprotect = 2131165394;
        public static int iconrefresh = 2131165395;
        public static int iconrelax = 2131165396;
        public static int iconrest = 2131165397;
        public static int iconright = 2131165398;
        public static int iconsave = 2131165399;
        public static int iconscan = 2131165400;
        public static int iconscang = 2131165401;
        public static int iconsetting = 2131165402;
        public static int iconshield = 2131165403;
        public static int iconsocial = 2131165404;
        public static int iconspace = 2131165405;
        public static int iconspaceclearing = 2131165406;
        public static int iconstress = 2131165407;
        public static int iconstudying = 2131165408;
        public static int iconupload = 2131165409;
        public static int iconvitality = 2131165410;
        public static int iconwonderful = 2131165411;
        public static int icopreset = 2131165412;
        public static int items = 2131165413;
        public static int listselecthilight = 2131165414;
        public static int loadingww = 2131165415;
        public static int mscannotice = 2131165438;
        public static int resized_icon = 2131165490;
        public static int scngifblue = 2131165491;
        public static int scngifgreen = 2131165492;
        public static int scngifred = 2131165493;
    }

    public static final class font {
        private font() {}

        public static int rubiklight = 2131230720;
        public static int rubikregular = 2131230721;
    }

    public static final class id {
        private id() {}

        public static int addfreq = 2131296327;
        public static int addnewbtn = 2131296328;
        public static int audiobtn = 2131296349;
        public static int backbtn = 2131296358;
        public static int bleaddrv = 2131296364;
        public static int bledevice = 2131296365;
        public static int bledevices = 2131296366;
        public static int blenamev = 2131296367;
        public static int btn_close_popup = 2131296375;
        public static int btn_upload_popup = 2131296376;
        public static int desbasicicon = 2131296425;
        public static int desbasicname = 2131296426;
        public static int descriptiontxt = 2131296427;
        public static int fab = 2131296469;
        public static int fabsetting = 2131296470;
        public static int freqBtn = 2131296486;
        public static int freqnameshowb = 2131296487;
        public static int freqshowb = 2131296488;
        public static int gifImageView = 2131296493;
        public static int gifshowb = 2131296494;
        public static int gridLayout = 2131296499;
        public static int heading = 2131296504;
        public static int headlay = 2131296505;
        public static int icon = 2131296515;
        public static int intepurt = 2131296527;
        public static int itemTitle = 2131296532;
        public static int item_checkbox = 2131296533;
        public static int item_text = 2131296534;
        public static int list = 2131296548;
        public static int listview = 2131296551;
        public static int loadingGif = 2131296552;
        public static int loadingversion = 2131296553;
        public static int name = 2131296615;
        public static int num = 2131296637;
        public static int popup_desitem = 2131296673;
        public static int popup_scannotice = 2131296674;
        public static int predate = 2131296677;
        public static int prename = 2131296678;
        public static int presetView = 2131296679;
        public static int presetnameshow = 2131296680;
        public static int refreshbtnbt = 2131296687;
        public static int returnbtn = 2131296690;
        public static int savebtn = 2131296701;
        public static int scanbtn = 2131296704;
        public static int showb = 2131296730;
        public static int timscn = 2131296798;
        public static int toppanel = 2131296807;
        public static int uploadbtn = 2131296824;
        public static int whattopair = 2131296838;
    }

    public static final class layout {
        private layout() {}

        public static int activity_bluetoothsearch = 2131492892;
        public static int activity_frequency = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_preset = 2131492895;
        public static int activity_presetcreate = 2131492896;
        public static int activity_scanning = 2131492897;
        public static int activity_scanresult = 2131492898;
        public static int activity_splashscreen = 2131492899;
        public static int activity_uploadpreset = 2131492900;
        public static int item_dialogdescription = 2131492919;
        public static int item_dialogfreqdescription = 2131492920;
        public static int item_dialogloading = 2131492921;
        public static int item_grid = 2131492922;
        public static int item_scannotice = 2131492923;
        public static int itemlist_bluetoothsearch = 2131492924;
        public static int itemlist_iconfrequency = 2131492925;
        public static int itemlist_iconpreset = 2131492926;
        public static int itemlist_menu = 2131492927;
        public static int itemlistpopup_checkbox = 2131492928;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class raw {
        private raw() {}

        public static int succs = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int addselected = 2131820571;
        public static int app_name = 2131820575;
        public static int arbics = 2131820577;
        public static int audiomode = 2131820578;
        public static int bluetoothenable = 2131820579;
        public static int canc = 2131820592;
        public static int cannotopenapkdownload = 2131820593;
        public static int changename = 2131820594;
        public static int checkapkdownload = 2131820598;
        public static int cnsim = 2131820602;
        public static int cntrd = 2131820603;
        public static int conf = 2131820622;
        public static int createpre = 2131820623;
        public static int cusfreq = 2131820624;
        public static int customfreq = 2131820625;
        public static int delete = 2131820628;
        public static int deletepreset = 2131820629;
        public static int des = 2131820630;
        public static int downloadapk = 2131820631;
        public static int dutch = 2131820633;
        public static int editpreset = 2131820634;
        public static int english = 2131820635;
        public static int failtoconnectdevice = 2131820641;
        public static int french = 2131820642;
        public static int freqlibrary = 2131820643;
        public static int freqmode = 2131820644;
        public static int freqmodedes = 2131820645;
        public static int german = 2131820646;
        public static int hungarian = 2131820648;
        public static int ignore = 2131820650;
        public static int init = 2131820653;
        public static int inputinrange = 2131820654;
        public static int insertprename = 2131820655;
        public static int invalidinput = 2131820656;
        public static int japanese = 2131820658;
        public static int lang = 2131820659;
        public static int locationrequest = 2131820660;
        public static int newblue = 2131820835;
        public static int newblues = 2131820836;
        public static int newupdateavailable = 2131820837;
        public static int next = 2131820838;
        public static int nopermission = 2131820839;
        public static int ok = 2131820841;
        public static int operationfail = 2131820842;
        public static int preset = 2131820848;
        public static int presetdes = 2131820849;
        public static int presetempty = 2131820850;
        public static int removeop = 2131820853;
        public static int results = 2131820854;
        public static int russian = 2131820855;
        public static int scanning = 2131820856;
        public static int scnoption = 2131820857;
        public static int settime = 2131820863;
        public static int setting = 2131820864;
        public static int smartscn = 2131820867;
        public static int subname = 2131820873;
        public static int switchaudio = 2131820875;
        public static int thai = 2131820878;
        public static int times = 2131820879;
        public static int totalscn = 2131820882;
        public static int turnon = 2131820883;
        public static int turnonmscan = 2131820884;
        public static int update = 2131820885;
        public static int uploadbtn = 2131820886;
        public static int uploaddone = 2131820887;
        public static int version = 2131820888;
        public static int wait = 2131820889;
    }

    public static final class style {
        private style() {}

        public static int AlertDialogCustom = 2131886082;
        public static int AppTheme = 2131886092;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
