package selrelor;

// One entry of the play list.
class Song {
  private int hymnID;
  private Float speedRatio;

  Song(int hymnID, Float speedRatio) {
    this.hymnID = hymnID;
    this.speedRatio = speedRatio;
  }

  int gethymnID() {
    return hymnID;
  }

  Float getSpeedRatio() {
    return speedRatio;
  }
}
