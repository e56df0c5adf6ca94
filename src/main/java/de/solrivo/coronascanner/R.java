package de.solrivo.coronascanner;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent=0x7f050029;
        public static int colorPrimary=0x7f05002a;
        public static int colorPrimaryDark=0x7f05002b;
        public static int ic_launcher_background=0x7f050041;

        private color() {}
    }

    public static final class drawable {
        public static int bd_be=0x7f070050;
        public static int bd_citrat=0x7f070051;
        public static int bd_naf=0x7f070052;
        public static int bd_se=0x7f070053;
        public static int ic_launcher_background=0x7f070071;
        public static int ic_launcher_foreground=0x7f070072;
        public static int icon_quade_scanner=0x7f070073;
        public static int nurlogo_blau=0x7f070080;
        public static int sa_be=0x7f070081;
        public static int sa_citrat=0x7f070082;
        public static int sa_naf=0x7f070083;
        public static int sa_neutral=0x7f070084;
        public static int sa_se=0x7f070085;

        private drawable() {}
    }

    public static final class id {
        public static int Einstellungen=0x7f080002;
        public static int barcode_field=0x7f080042;
        public static int bday_field=0x7f080044;
        public static int btn_new_search=0x7f080048;
        public static int cancelBtn=0x7f08004a;
        public static int contBtn=0x7f080052;
        public static int customer_field=0x7f080057;
        public static int device_list_lv=0x7f08005b;
        public static int device_mac=0x7f08005c;
        public static int device_name=0x7f08005d;
        public static int infoOption=0x7f080079;
        public static int info_appName=0x7f08007a;
        public static int info_backBtn=0x7f08007b;
        public static int info_copyright=0x7f08007c;
        public static int info_dId=0x7f08007d;
        public static int info_dName=0x7f08007e;
        public static int info_quadeImage=0x7f08007f;
        public static int info_version=0x7f080080;
        public static int labnr_textField=0x7f080084;
        public static int name_field=0x7f08008e;
        public static int nfc_continue_btn=0x7f080090;
        public static int nfc_message=0x7f080091;
        public static int nfc_payload=0x7f080092;
        public static int nfc_payload_label=0x7f080093;
        public static int nfc_payload_scroll=0x7f080094;
        public static int nfc_status=0x7f080095;
        public static int nfc_title=0x7f080096;
        public static int nfc_transfer_count=0x7f080097;
        public static int orderBtn=0x7f08009f;
        public static int preview_view=0x7f0800a5;
        public static int progress_overlay=0x7f0800a8;
        public static int scanBtn=0x7f0800ad;
        public static int scanner_cancel_btn=0x7f0800ae;
        public static int selectPrinterOption=0x7f0800bd;
        public static int seperator=0x7f0800bf;
        public static int settings_apiSecret=0x7f0800c0;
        public static int settings_apiSecret_title=0x7f0800c1;
        public static int settings_backBtn=0x7f0800c2;
        public static int settings_enableNfcShare=0x7f0800c3;
        public static int settings_enableNfcShare_title=0x7f0800c4;
        public static int settings_layout=0x7f0800c5;
        public static int settings_qrSwitch=0x7f0800c6;
        public static int settings_qrSwitch_title=0x7f0800c7;
        public static int settings_saveSecretBtn=0x7f0800c8;
        public static int settings_showTubeImages=0x7f0800c9;
        public static int settings_showTubeImages_title=0x7f0800ca;
        public static int settings_title=0x7f0800cb;
        public static int settings_tubeBrand_bd=0x7f0800cc;
        public static int settings_tubeBrand_group=0x7f0800cd;
        public static int settings_tubeBrand_sa=0x7f0800ce;
        public static int settings_tubeBrand_title=0x7f0800cf;
        public static int testBtn=0x7f0800ee;
        public static int top_bar=0x7f0800f9;
        public static int tube_image_container=0x7f0800fa;
        public static int tube_row=0x7f0800fb;

        private id() {}
    }

    public static final class layout {
        public static int activity_bluetooth_scan=0x7f0b001c;
        public static int activity_choser=0x7f0b001d;
        public static int activity_info=0x7f0b001e;
        public static int activity_nfc_share=0x7f0b001f;
        public static int activity_patient_data=0x7f0b0020;
        public static int activity_scanner=0x7f0b0021;
        public static int activity_settings=0x7f0b0022;
        public static int bluetooth_result_textview=0x7f0b0023;
        public static int include_loading_overlay=0x7f0b0025;

        private layout() {}
    }

    public static final class menu {
        public static int patient_data_options_menu=0x7f0c0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f0e001c;
        public static int barcode=0x7f0e001d;
        public static int birthdate=0x7f0e001e;
        public static int bt_scan_activity_title=0x7f0e001f;
        public static int bt_scan_btn=0x7f0e0020;
        public static int cancelBtnText=0x7f0e0021;
        public static int contBtn=0x7f0e0034;
        public static int customer=0x7f0e0035;
        public static int dialog_btn_later=0x7f0e0036;
        public static int dialog_btn_update=0x7f0e0037;
        public static int dialog_location_access_confirm=0x7f0e0038;
        public static int dialog_location_access_hint=0x7f0e0039;
        public static int dialog_location_access_settings=0x7f0e003a;
        public static int dialog_msg_new_version=0x7f0e003b;
        public static int dialog_no_valid_barcode_error=0x7f0e003c;
        public static int dialog_okay=0x7f0e003d;
        public static int dialog_order_creation_error=0x7f0e003e;
        public static int dialog_order_creation_success=0x7f0e003f;
        public static int dialog_printer_confirm_confirm=0x7f0e0040;
        public static int dialog_printer_confirm_deny=0x7f0e0041;
        public static int dialog_printer_confirm_msg=0x7f0e0042;
        public static int dialog_recondition_cancel=0x7f0e0043;
        public static int dialog_recondition_info=0x7f0e0044;
        public static int dialog_recondition_okay=0x7f0e0045;
        public static int hint_labornummer=0x7f0e0046;
        public static int info_backBtn=0x7f0e0047;
        public static int info_copyright=0x7f0e0048;
        public static int info_dId=0x7f0e0049;
        public static int info_dName=0x7f0e004a;
        public static int info_pictureDescr=0x7f0e004b;
        public static int info_version=0x7f0e004c;
        public static int menu_title_info=0x7f0e004d;
        public static int menu_title_select_printer=0x7f0e004e;
        public static int menu_title_settings=0x7f0e004f;
        public static int name=0x7f0e0050;
        public static int name_val=0x7f0e0051;
        public static int nfc_share_continue=0x7f0e0052;
        public static int nfc_share_message=0x7f0e0053;
        public static int nfc_share_payload_label=0x7f0e0054;
        public static int nfc_share_status_disabled=0x7f0e0055;
        public static int nfc_share_status_disconnected=0x7f0e0056;
        public static int nfc_share_status_nfc_off=0x7f0e0057;
        public static int nfc_share_status_print_warning=0x7f0e0058;
        public static int nfc_share_status_reader_detected=0x7f0e0059;
        public static int nfc_share_status_ready=0x7f0e005a;
        public static int nfc_share_status_success=0x7f0e005b;
        public static int nfc_share_status_transferring=0x7f0e005c;
        public static int nfc_share_title=0x7f0e005d;
        public static int nfc_share_transfer_count=0x7f0e005e;
        public static int orderBtnText=0x7f0e005f;
        public static int prefs_api_secret=0x7f0e0060;
        public static int prefs_bt_mac_addr=0x7f0e0061;
        public static int prefs_enable_nfc_share=0x7f0e0062;
        public static int prefs_last_update_check=0x7f0e0063;
        public static int prefs_print_qr_code=0x7f0e0064;
        public static int prefs_show_tube_images=0x7f0e0065;
        public static int prefs_tube_brand=0x7f0e0066;
        public static int scanBtn=0x7f0e0067;
        public static int settings_apiSecret=0x7f0e0069;
        public static int settings_apiSecretSaved=0x7f0e006a;
        public static int settings_enableNfcShare=0x7f0e006b;
        public static int settings_qrSwitch=0x7f0e006c;
        public static int settings_saveSecretBtn=0x7f0e006d;
        public static int settings_showTubeImages=0x7f0e006e;
        public static int settings_title=0x7f0e006f;
        public static int settings_tubeBrand=0x7f0e0070;
        public static int settings_tubeBrand_bd=0x7f0e0071;
        public static int settings_tubeBrand_saarstedt=0x7f0e0072;
        public static int shared_prefs_settings=0x7f0e0073;
        public static int tube_type=0x7f0e0075;
        public static int update_uri=0x7f0e0076;

        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f0f0005;

        private style() {}
    }

    public static final class xml {
        public static int apduservice=0x7f110000;

        private xml() {}
    }
}
