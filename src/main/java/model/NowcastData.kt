package model

/**
 * The nowcasting part of a forecast record.
 */
class NowcastData
