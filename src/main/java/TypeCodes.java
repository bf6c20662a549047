/**
 * Byte code constants in three blocks, each numbered from 0. Values repeat across blocks, so a
 * code is read against the block it belongs to.
 */
public interface TypeCodes {

  byte intKind     = 0x00;
  byte sizeCode    = 0x01;
  byte charKind    = 0x02;
  byte floatKind   = 0x03;
  byte doubleKind  = 0x04;
  byte doKind      = 0x00;
  byte nullKind      = 0x01;
  byte gotoKind      = 0x02;
  byte arrayKind      = 0x03;
  byte ifKind      = 0x04;
  byte caseKind      = 0x05;
  byte byteKind     = 0x06;
  byte classKind  = 0x07;
  byte elseKind =0x0A;
  byte fieldKind    = 0x08;
  byte voidKind    = 0x09;
  
  byte intConst     = 0x00;
  byte tryKind      = 0x01;
  byte longConst    = 0x02;
  byte stringConst  = 0x03;
  byte longKind     = 0x04;
  byte newKind      = 0x05;
  byte forKind      = 0x06;
}
