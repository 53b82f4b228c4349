/*
 * Cycles the frame's slides on a background thread. It waits for the frame's ready flag and shows
 * the first slide, then every 10 seconds cross-fades to the next slide in 79 steps about 16 ms
 * apart, until the frame is marked finished.
 */
package unnamed;

final class SlideshowThread extends Thread
{
  private DownloadingFrame frame;

  SlideshowThread(DownloadingFrame frame)
  {
    this.frame = frame;
  }

  public final void run() {
    while (!this.frame.ready) {
      try {
        sleep(50L);
      }
      catch (InterruptedException interruptedException) {
        interruptedException.printStackTrace();
      }

    }

    int i = 0;
    ((SlideImage)this.frame.slides.get(0)).setVisible(true);
    // The flag is checked only between fades, so markFinished takes effect after at most one
    // 10-second sleep plus one fade.
    while (!this.frame.finished) {
      try {
        sleep(10000L);
      }
      catch (InterruptedException interruptedException) {
        interruptedException.printStackTrace();
      }

      // Wraps after the last slide: with 15 slides, i = 14 gives next = 0.
      int next = (i + 1) % this.frame.slides.size();
      SlideImage currentSlide = (SlideImage)this.frame.slides.get(i);
      SlideImage nextSlide = (SlideImage)this.frame.slides.get(next);
      i = next;
      nextSlide.setAlpha(0.0F);
      nextSlide.setVisible(true);
      float step = 1.0F;
      // fraction runs from 1/80 up to 79/80, so the two alphas always add up to 1.
      while (step < 80.0F) {
        float fraction = step / 80.0F;
        currentSlide.setAlpha(1.0F - fraction);
        nextSlide.setAlpha(fraction);

        // a slide that asks to be dropped is replaced by the first one
        if (nextSlide.shouldRemove()) {
          float alpha = nextSlide.getAlpha();
          // Removing the slide shrinks the list, and resetting i to 0 makes the next cycle
          // continue from the first slide, which takes over the current alpha.
          this.frame.slides.remove(nextSlide);
          i = 0;
          nextSlide = (SlideImage)this.frame.slides.get(0);
          nextSlide.setAlpha(alpha);
          nextSlide.setVisible(true);
        }

        try {
          sleep(16L);
        }
        catch (InterruptedException interruptedException) {
          interruptedException.printStackTrace();
        }

        step += 1.0F;
      }
    }
  }
}
