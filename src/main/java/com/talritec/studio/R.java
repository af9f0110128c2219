package com.talritec.studio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fondo=0x7f050035;
    public static int icono_fondo=0x7f05003a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_aviso=0x7f070057;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_fondo=0x7f0c0001;
    public static int ic_launcher_frente=0x7f0c0002;
    public static int ic_launcher_mono=0x7f0c0003;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d001c;
    public static int atajo_aprobar=0x7f0d001d;
    public static int atajo_publicaciones=0x7f0d001e;
    public static int atajo_resultados=0x7f0d001f;
  }

  public static final class style {
    private style() {}

    public static int Tema_Studio=0x7f0e00bc;
  }

  public static final class xml {
    private xml() {}

    public static int atajos=0x7f100000;
  }
}
