/*
 * Builds and shows an undecorated download window made of a background image with a
 * locale-specific logo drawn onto it, a progress bar, a rotating loading message, a close button,
 * up to fifteen hidden slide panels and a welcome panel. The constructor sets ready only after the
 * window is visible, and the slideshow thread waits for that flag before it shows any slide.
 * updateProgress is where download progress comes in: it reapplies the static alwaysOnTop flag,
 * moves the bar, and at 1.0 shows the finished text and completes the welcome panel. The close
 * button's listener clears alwaysOnTop, so the next progress update takes the window off the top.
 */
package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class DownloadingFrame extends JFrame
{
  public static final Color brandColor = new Color(126, 168, 82);

  final JLabel loadingLabel;
  ProgressBar progressBar;
  final ResourceBundle bundle;
  /**
   * Set as the constructor's last step; SlideshowThread polls it every 50 ms before it shows the
   * first slide.
   */
  boolean ready = false;
  final ArrayList slides;
  private WelcomePanel welcomePanel;
  /**
   * Set by showWelcome; once true, isReady returns true whatever state the welcome panel is in.
   */
  private boolean welcomeShown = false;
  /**
   * Set by markFinished; SlideshowThread checks it between cross-fades and stops cycling once it
   * is true.
   */
  boolean finished = false;

  public DownloadingFrame(boolean showWelcomeImmediately) throws IOException
  {
    // Font, translucency and icon setup failures, including a missing Apple extension class, are
    // printed and ignored, so the window still opens.
    try
    {
      SynchUtil.loadFonts();
      SynchUtil.configureTranslucency(this);

      BufferedImage logoImage = ImageIO.read(ResourceAnchor.class.getClassLoader().getResource("com/lorrelia/synchronizer/gui/resources/splashscreen/mj-mini-logo.png"));
      if (System.getProperty("os.name").toLowerCase().contains("mac"))
      {
        // macOS: the dock icon is set through the Apple extension, looked up by reflection
        ClassLoader classLoader = SynchUtil.class.getClassLoader();
        Class applicationClass = classLoader.loadClass("com.apple.eawt.Application");
        java.lang.reflect.Method method = applicationClass.getMethod("getApplication", new Class[0]);

        // getApplication is static, so the target object passed to invoke is ignored.
        Object application = method.invoke(classLoader, new Object[0]);
        method = application.getClass().getDeclaredMethod("setDockIconImage", new Class[] { Image.class });

        method.invoke(application, new Object[] { logoImage });
      }
      else
      {
        setIconImage(logoImage);
      }
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
    // Unlike the icon setup above, a failure here propagates out of the constructor.
    BufferedImage backgroundImage = ImageIO.read(getClass().getClassLoader().getResource("com/lorrelia/synchronizer/gui/resources/synchronizer/bg-instaler-big.png"));
    // The background is copied so the logo can be drawn onto it.
    BufferedImage canvas = new BufferedImage(backgroundImage.getWidth(), backgroundImage.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
    canvas.getGraphics().drawImage(backgroundImage, 0, 0, null);

    // The window takes the exact size of the background image.
    setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    setDefaultCloseOperation(EXIT_ON_CLOSE);

    // Selects the logo overlay file read below; for example, "en_US" selects the file ending in
    // _en_US.png.
    String localeName = Locale.getDefault().toString();

    this.progressBar = new ProgressBar();
    this.progressBar.setBounds(4, 120, 608, 8);
    add(this.progressBar);
    this.bundle = SynchUtil.getResourceBundle();
    setTitle(this.bundle.getString("brand"));

    this.loadingLabel = new JLabel(this.bundle.getString("textLoad0"), JLabel.CENTER);
    // The font shrinks as the "downloading" text gets longer: an 11-character text gives 28 - 11 =
    // 17 points.
    this.loadingLabel.setFont(new Font(SynchUtil.fontName, Font.PLAIN, 28 - this.bundle.getString("downloading").length()));
    this.loadingLabel.setBounds(4, 87, 608, 25);
    this.loadingLabel.setForeground(SynchUtil.textColor);
    add(this.loadingLabel);
    // The rotator reads loadingLabel and bundle, so both must be assigned before this thread
    // starts.
    new LoadingTextRotator(this).start();
    // The slides must exist before showWelcome can run, because the slideshow thread it starts
    // reads this list.
    this.slides = createSlides();

    this.welcomePanel = new WelcomePanel(this);
    // When true, the welcome panel is never added and the slideshow starts at once; its thread
    // still waits for ready.
    if (showWelcomeImmediately)
      showWelcome();
    else
    {
      add(this.welcomePanel);
      this.welcomePanel.setVisible(true);
    }

    int closeButtonX = 585;
    String closeIconPath = "com/lorrelia/synchronizer/gui/resources/synchronizer/bt_fechar.png";
    String closeOverIconPath = "com/lorrelia/synchronizer/gui/resources/synchronizer/bt_fecharOver.png";
    String closePressedIconPath = "com/lorrelia/synchronizer/gui/resources/synchronizer/bt_fecharPressed.png";

    // On macOS the close button sits in the top-left corner at x 12 instead of x 585.
    if (SynchUtil.isMac())
      closeButtonX = 12;
    ImageIcon closeIcon = new ImageIcon(getClass().getClassLoader().getResource(closeIconPath));
    ImageIcon closeOverIcon = new ImageIcon(getClass().getClassLoader().getResource(closeOverIconPath));
    ImageIcon closePressedIcon = new ImageIcon(getClass().getClassLoader().getResource(closePressedIconPath));

    JButton closeButton = new JButton(closeIcon);
    closeButton.setPressedIcon(closePressedIcon);
    closeButton.setRolloverEnabled(true);
    closeButton.setRolloverIcon(closeOverIcon);
    closeButton.setBorderPainted(false);
    closeButton.setFocusable(false);
    closeButton.setBorder(null);
    closeButton.setContentAreaFilled(false);
    add(closeButton);
    closeButton.setBounds(closeButtonX, 10, 21, 21);
    closeButton.addActionListener(new CloseButtonListener(this));

    // The logo is centred horizontally at y 28: on a 616-pixel-wide canvas, a 300-pixel-wide logo
    // is drawn at x 308 - 150 = 158.
    BufferedImage logoOverlay = ImageIO.read(getClass().getClassLoader().getResource("com/lorrelia/synchronizer/gui/resources/synchronizer/premium2014_logo_" + localeName + ".png"));
    Graphics graphics = canvas.getGraphics();
    graphics.drawImage(logoOverlay, canvas.getWidth(null) / 2 - logoOverlay.getWidth(null) / 2, 28, null);
    graphics.dispose();
    JLabel backgroundLabel = new JLabel(new ImageIcon(canvas));
    backgroundLabel.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    // Added last, so it sits below every component added earlier.
    add(backgroundLabel);
    setLocationRelativeTo(null);
    // This must come before setVisible, because changing the decoration of a displayable frame
    // throws.
    setUndecorated(true);
    setVisible(true);
    this.ready = true;
  }

  /**
   * Each call starts a new SlideshowThread; the welcome text is only logged.
   */
  public final void showWelcome()
  {
    this.welcomeShown = true;
    String welcomeText = this.bundle.getString("welcomeNoNick");
    System.out.println("SynchronizerDownloadingFrame.showWelcomeTitle()" + welcomeText);
    hideProfileText();

    this.welcomePanel.setVisible(false);

    new SlideshowThread(this).start();
  }

  public static void hideProfileText()
  {
    System.out.println("SynchronizerDownloadingFrame.hideProfileCreationText()");
  }

  public static void setHalfTitle(String title)
  {
    System.out.println("SynchronizerDownloadingFrame.setHalfTitle()" + title);
  }

  /**
   * Builds fifteen hidden slides sized to the frame minus 4 pixels, so setBounds must run first.
   * If an exception occurs, it returns the slides created up to that point.
   */
  private ArrayList createSlides()
  {
    ArrayList slideList = new ArrayList();
    try
    {
      int width = getWidth() - 4;
      int height = getHeight() - 4;
      int index = 0;
      do
      {
        SlideImage slide = new SlideImage(width, height, index++);
        slide.setVisible(false);
        add(slide);
        slideList.add(slide);
      }
      while (index < 15); } catch (Exception exception) {
      exception.printStackTrace();
    }
    return slideList;
  }

  /**
   * Static, so it is shared by every frame. It starts true, the close listener clears it, and
   * updateProgress applies it.
   */
  public static boolean alwaysOnTop = true;

  /**
   * Progress is a fraction where 1.0 means the download is complete. The window's always-on-top
   * state is changed only when it differs from the flag.
   */
  public final void updateProgress(float progress) {
    if (isAlwaysOnTop() != alwaysOnTop) {
      setAlwaysOnTop(alwaysOnTop);
    }

    this.progressBar.setProgress(progress);

    // Reaching 1.0 also ends LoadingTextRotator, whose loop checks the bar's progress.
    if (progress >= 1.0F) {
      this.loadingLabel.setText(SynchUtil.getResourceBundle().getString("downloadFinished"));

      this.welcomePanel.complete();
    }
  }

  /**
   * Differs from the ready field: this reports that the welcome stage has ended, not that the
   * window has been built.
   */
  public final boolean isReady()
  {
    return this.welcomeShown || this.welcomePanel.isComplete();
  }

  public final void markFinished()
  {
    this.finished = true;
  }
}
