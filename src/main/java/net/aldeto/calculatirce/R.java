package net.aldeto.calculatirce;

public final class R {
  private R() {
  }

  /**
   * Attribute resources.
   */
  public static final class attr {
    private attr() {
    }

    public static int calcBackground = 2130903187;

    public static int calcButtonAc = 2130903188;

    public static int calcButtonEquals = 2130903189;

    public static int calcButtonNumber = 2130903190;

    public static int calcButtonOperator = 2130903191;

    public static int calcIconTint = 2130903192;

    public static int calcRipple = 2130903193;

    public static int calcRippleEquals = 2130903194;

    public static int calcTextEquals = 2130903195;

    public static int calcTextOperator = 2130903196;

    public static int calcTextPrimary = 2130903197;

    public static int calcTextSecondary = 2130903198;
  }

  /**
   * Color resources.
   */
  public static final class color {
    private color() {
    }

    public static int dark_background = 2131034159;

    public static int dark_button_ac = 2131034160;

    public static int dark_button_equals = 2131034161;

    public static int dark_button_number = 2131034162;

    public static int dark_button_operator = 2131034163;

    public static int dark_ripple = 2131034164;

    public static int dark_ripple_equals = 2131034165;

    public static int dark_text_equals = 2131034166;

    public static int dark_text_primary = 2131034167;

    public static int dark_text_secondary = 2131034168;

    public static int light_background = 2131034217;

    public static int light_button_ac = 2131034218;

    public static int light_button_equals = 2131034219;

    public static int light_button_number = 2131034220;

    public static int light_button_operator = 2131034221;

    public static int light_ripple = 2131034222;

    public static int light_ripple_equals = 2131034223;

    public static int light_text_equals = 2131034224;

    public static int light_text_operator = 2131034225;

    public static int light_text_primary = 2131034226;

    public static int light_text_secondary = 2131034227;
  }

  /**
   * Drawable resources.
   */
  public static final class drawable {
    private drawable() {
    }

    public static int ic_backspace = 2131165319;

    public static int ic_history = 2131165328;

    public static int ic_launcher_foreground = 2131165330;

    public static int ic_more_vert = 2131165334;
  }

  /**
   * ID resources.
   */
  public static final class id {
    private id() {
    }

    public static int btn0 = 2131230808;

    public static int btn1 = 2131230809;

    public static int btn2 = 2131230810;

    public static int btn3 = 2131230811;

    public static int btn4 = 2131230812;

    public static int btn5 = 2131230813;

    public static int btn6 = 2131230814;

    public static int btn7 = 2131230815;

    public static int btn8 = 2131230816;

    public static int btn9 = 2131230817;

    public static int btnAc = 2131230818;

    public static int btnBackspace = 2131230819;

    public static int btnDecimal = 2131230820;

    public static int btnDivide = 2131230821;

    public static int btnEquals = 2131230822;

    public static int btnHistory = 2131230823;

    public static int btnMenu = 2131230824;

    public static int btnMinus = 2131230825;

    public static int btnMultiply = 2131230826;

    public static int btnParens = 2131230827;

    public static int btnPercent = 2131230828;

    public static int btnPlus = 2131230829;

    public static int splashOverlay = 2131231109;

    public static int tvExpression = 2131231175;

    public static int tvResult = 2131231176;

    public static int tvSplashHint = 2131231177;

    public static int tvSplashTime = 2131231178;
  }

  /**
   * Layout resources.
   */
  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131427356;
  }

  /**
   * Mipmap resources.
   */
  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131558400;
  }

  /**
   * String resources.
   */
  public static final class string {
    private string() {
    }

    public static int app_name = 2131689500;

    public static int backspace = 2131689502;

    public static int clear = 2131689519;

    public static int history = 2131689527;

    public static int more_options = 2131689568;
  }

  /**
   * Style resources.
   */
  public static final class style {
    private style() {
    }

    public static int CalcButton = 2131755295;

    public static int CalcButton_Ac = 2131755296;

    public static int CalcButton_Equals = 2131755297;

    public static int CalcButton_Number = 2131755298;

    public static int CalcButton_Operator = 2131755299;

    public static int CalcRow = 2131755300;

    public static int Theme_Calculatirce = 2131755559;

    public static int Theme_Calculatirce_Light = 2131755560;
  }
}
