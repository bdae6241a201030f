package cl.teldarix.erp.velnevex;

public final class R {
    private R() {}

    public static final class drawable {
        public static int action_button = 2131230855;
        public static int card_background = 2131230876;
        public static int card_glass = 2131230877;
        public static int card_orange = 2131230878;
        public static int card_red = 2131230879;
        public static int status_chip = 2131231134;
        public static int tab_selected = 2131232029;
        public static int widget_background = 2131232045;
        public static int widget_preview = 2131232046;

        private drawable() {}
    }

    public static final class id {
        public static int action_open_app = 2131427397;
        public static int content_equipo = 2131427605;
        public static int content_inventario = 2131427606;
        public static int content_resumen = 2131427608;
        public static int content_ventas = 2131427609;
        public static int tab_equipo = 2131428292;
        public static int tab_inventario = 2131428293;
        public static int tab_resumen = 2131428296;
        public static int tab_ventas = 2131428297;
        public static int widget_active_employees = 2131428458;
        public static int widget_business_name = 2131428459;
        public static int widget_critical_stock = 2131428460;
        public static int widget_date = 2131428461;
        public static int widget_eq_online = 2131428462;
        public static int widget_equipo_detail = 2131428463;
        public static int widget_inv_critical = 2131428464;
        public static int widget_inv_total = 2131428465;
        public static int widget_inventario_detail = 2131428466;
        public static int widget_last_sale = 2131428467;
        public static int widget_sales_count = 2131428468;
        public static int widget_sales_today = 2131428469;
        public static int widget_time = 2131428470;
        public static int widget_total_products = 2131428471;
        public static int widget_ventas_count_detail = 2131428472;
        public static int widget_ventas_detail = 2131428473;
        public static int widget_ventas_total = 2131428474;
        public static int widget_workday_status = 2131428475;

        private id() {}
    }

    public static final class layout {
        public static int widget_teldarix = 2131624204;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131820544;
        public static int ic_launcher_round = 2131820545;

        private mipmap() {}
    }

    public static final class raw {
        public static int notification_sound = 2131951616;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2132017182;
        public static int widget_description = 2132017937;

        private string() {}
    }

    public static final class xml {
        public static int teldarix_widget_info = 2132213761;
        public static int update_paths = 2132213762;

        private xml() {}
    }

}
