/*
 * Defines a closed set of data-source kinds for a data model and turns their text names back into
 * values. Each case object matches exactly one string in parse, so adding a kind means adding both
 * an object and a matching case there.
 */
package almero.connector.powerbi.pbirs.model

import scala.util.{Failure, Success, Try}

/**
 * Being sealed, every subtype must sit in this file, so the compiler can warn when a match on a
 * kind leaves some out.
 */
sealed trait DataModelDataSourceKind

object DataModelDataSourceKind {

  /**
   * This is an ordinary kind that parse returns only for the exact text "UnknownFunction". It is
   * not a fallback, because any unrecognised text becomes a Failure instead.
   */
  case object UnknownFunction extends DataModelDataSourceKind

  case object AnalysisServices extends DataModelDataSourceKind

  case object SQL extends DataModelDataSourceKind

  case object File extends DataModelDataSourceKind

  case object AzureBlobs extends DataModelDataSourceKind

  case object Oracle extends DataModelDataSourceKind

  case object Folder extends DataModelDataSourceKind

  case object MySql extends DataModelDataSourceKind

  case object Teradata extends DataModelDataSourceKind

  case object Web extends DataModelDataSourceKind

  case object OData extends DataModelDataSourceKind

  case object HDInsight extends DataModelDataSourceKind

  case object AzureTables extends DataModelDataSourceKind

  case object SharePoint extends DataModelDataSourceKind

  case object DataMarket extends DataModelDataSourceKind

  case object PostgreSQL extends DataModelDataSourceKind

  case object Sybase extends DataModelDataSourceKind

  case object DB2 extends DataModelDataSourceKind

  case object Informix extends DataModelDataSourceKind

  case object MQ extends DataModelDataSourceKind

  case object ActiveDirectory extends DataModelDataSourceKind

  case object CurrentWorkbook extends DataModelDataSourceKind

  case object Exchange extends DataModelDataSourceKind

  case object Facebook extends DataModelDataSourceKind

  case object Hdfs extends DataModelDataSourceKind

  case object SapBusinessObjects extends DataModelDataSourceKind

  case object Salesforce extends DataModelDataSourceKind

  case object Odbc extends DataModelDataSourceKind

  case object GoogleAnalytics extends DataModelDataSourceKind

  case object SapBusinessWarehouse extends DataModelDataSourceKind

  /**
   * Returns a Try rather than throwing, so callers can chain or recover. The match compares whole
   * strings with case and spacing intact. For example, "PostgreSQL" gives Success(PostgreSQL),
   * while "postgresql" or " SQL" gives a Failure. The cases follow no order, and each name appears
   * once, so no case can hide another.
   */
  def parse(s: String): Try[DataModelDataSourceKind] =
    s match {
      case "Oracle"              => Success(Oracle)
      case "Sybase"              => Success(Sybase)
      case "GoogleAnalytics"     => Success(GoogleAnalytics)
      case "ActiveDirectory"     => Success(ActiveDirectory)
      case "AzureTables"         => Success(AzureTables)
      case "DataMarket"          => Success(DataMarket)
      case "Teradata"            => Success(Teradata)
      case "AnalysisServices"    => Success(AnalysisServices)
      case "Salesforce"          => Success(Salesforce)
      case "PostgreSQL"          => Success(PostgreSQL)
      case "MQ"                  => Success(MQ)
      case "DB2"                 => Success(DB2)
      case "SQL"                 => Success(SQL)
      case "Web"                 => Success(Web)
      case "File"                => Success(File)
      case "Hdfs"                => Success(Hdfs)
      case "Odbc"                => Success(Odbc)
      case "MySql"               => Success(MySql)
      case "OData"               => Success(OData)
      case "UnknownFunction"     => Success(UnknownFunction)
      case "SharePoint"          => Success(SharePoint)
      case "Informix"            => Success(Informix)
      case "SapBusinessWarehouse"=> Success(SapBusinessWarehouse)
      case "Facebook"            => Success(Facebook)
      case "HDInsight"           => Success(HDInsight)
      case "CurrentWorkbook"     => Success(CurrentWorkbook)
      case "SapBusinessObjects"  => Success(SapBusinessObjects)
      case "AzureBlobs"          => Success(AzureBlobs)
      case "Exchange"            => Success(Exchange)
      case "Folder"              => Success(Folder)
      // A null input matches no literal and lands here too, so the message reads
      // "pbirs_invalid_DataModelDataSourceKind: null". The exception is wrapped in the Failure and
      // never thrown.
      case _                     => Failure(new IllegalArgumentException(s"pbirs_invalid_DataModelDataSourceKind: $s"))
    }

}
