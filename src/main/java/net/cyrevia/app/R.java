package net.cyrevia.app;

public final class R {
  private R() {}

  public static final class id {
    public static int cinema_audio = 2131165236;
    public static int cinema_episodes = 2131165237;
    public static int cinema_exit = 2131165238;
    public static int cinema_loading = 2131165239;
    public static int cinema_next = 2131165240;
    public static int cinema_pip = 2131165241;
    public static int cinema_player = 2131165242;
    public static int cinema_title = 2131165243;

    private id() {}
  }

  public static final class layout {
    public static int cinema_controls = 2131296258;
    public static int cinema_player = 2131296259;

    private layout() {}
  }

  public static final class drawable {
    public static int banner = 2131034112;
    public static int cinema_control = 2131034113;
    public static int cinema_top_fade = 2131034114;
    public static int splash = 2131034285;

    private drawable() {}
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131689473;

    public static int data_extraction_rules = 2131689474;

    public static int automotive_app_desc = 2131689472;

    public static int filepaths = 2131689475;
  }

  public static final class color {
    public static int cyrevia_background = 2130903057;
    public static int cyrevia_bar = 2130903058;

    private color() {}
  }

  public static final class style {
    public static int Cyrevia_Base = 2131558432;
    public static int Cyrevia_CinemaAction = 2131558433;
    public static int Cyrevia_CinemaControl = 2131558434;
    public static int Cyrevia_CinemaTime = 2131558435;
    public static int Cyrevia_Tv = 2131558436;

    private style() {}
  }

  public static final class string {
    public static int asset_statements = 2131492865;
    public static int app_name = 2131492864;
    public static int cinema_audio = 2131492866;
    public static int cinema_back_to_series = 2131492867;
    public static int cinema_cancel = 2131492868;
    public static int cinema_choose_season = 2131492869;
    public static int cinema_close = 2131492870;
    public static int cinema_episode_countdown = 2131492871;
    public static int cinema_episode_error = 2131492872;
    public static int cinema_episode_heading = 2131492873;
    public static int cinema_episode_list_empty = 2131492874;
    public static int cinema_episode_list_error = 2131492875;
    public static int cinema_episode_name = 2131492876;
    public static int cinema_episode_number = 2131492877;
    public static int cinema_episode_preparing = 2131492878;
    public static int cinema_episodes = 2131492879;
    public static int cinema_error = 2131492880;
    public static int cinema_loading = 2131492881;
    public static int cinema_loading_episodes = 2131492882;
    public static int cinema_next_episode = 2131492883;
    public static int cinema_now_watching = 2131492884;
    public static int cinema_other_source = 2131492885;
    public static int cinema_pip = 2131492886;
    public static int cinema_play_now = 2131492887;
    public static int cinema_retry = 2131492888;
    public static int cinema_season = 2131492889;
    public static int cinema_subtitles = 2131492890;
    public static int cinema_unreleased = 2131492891;
    public static int no_app = 2131492974;
    public static int press_again = 2131492976;
    public static int road_auto_remove = 2131492977;
    public static int road_continue = 2131492978;
    public static int road_downloaded = 2131492979;
    public static int road_empty = 2131492980;
    public static int road_failed = 2131492981;
    public static int road_fm = 2131492982;
    public static int road_minutes = 2131492983;
    public static int road_pause = 2131492984;
    public static int road_queued = 2131492985;
    public static int road_ready = 2131492986;
    public static int road_remove = 2131492987;
    public static int road_remove_confirm = 2131492988;
    public static int road_timer = 2131492989;
    public static int road_title = 2131492990;
    public static int road_total = 2131492991;
    public static int road_total_partial = 2131492992;
    public static int road_turn_off = 2131492993;
    public static int road_until_end = 2131492994;

    private string() {}
  }
}
