/*
 * Represents catalog item kinds as a fixed set of case objects, turning each into an OData enum
 * literal and parsing a bare kind name back into its object.
 */
package almero.connector.powerbi.pbirs.model

import scala.util.Failure
import scala.util.Success
import scala.util.Try

/**
 * Being sealed keeps every kind in this file, so matches over kinds can be checked for
 * exhaustiveness.
 */
sealed trait CatalogItemType {
  /**
   * A case object's toString is its name, so Kpi yields Model.CatalogItemType'Kpi'.
   */
  def toODataString = s"Model.CatalogItemType'${toString}'"
}

object CatalogItemType {
  case object Unknown extends CatalogItemType
  case object Folder extends CatalogItemType
  case object Report extends CatalogItemType
  case object DataSource extends CatalogItemType
  case object DataSet extends CatalogItemType
  case object Component extends CatalogItemType
  case object Resource extends CatalogItemType
  case object Kpi extends CatalogItemType
  case object MobileReport extends CatalogItemType
  case object LinkedReport extends CatalogItemType
  case object ReportModel extends CatalogItemType
  case object PowerBIReport extends CatalogItemType
  case object ExcelWorkbook extends CatalogItemType

  /**
   * Matching is exact and case-sensitive, so "folder" or an empty string returns a Failure holding
   * an IllegalArgumentException instead of throwing.
   */
  def parse(v: String): Try[CatalogItemType] = v match {
    case "Unknown"       => Success(Unknown)
    case "Folder"        => Success(Folder)
    case "Report"        => Success(Report)
    case "DataSource"    => Success(DataSource)
    case "DataSet"       => Success(DataSet)
    case "Component"     => Success(Component)
    case "Resource"      => Success(Resource)
    case "Kpi"           => Success(Kpi)
    case "MobileReport"  => Success(MobileReport)
    case "LinkedReport"  => Success(LinkedReport)
    case "ReportModel"   => Success(ReportModel)
    case "PowerBIReport" => Success(PowerBIReport)
    case "ExcelWorkbook" => Success(ExcelWorkbook)
    case x               => Failure(new IllegalArgumentException(s"pbirs_invalid_CatalogItemType: $x"))
  }
}
