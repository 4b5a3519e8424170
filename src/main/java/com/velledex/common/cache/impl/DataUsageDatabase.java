/*
 * Describes the DataUsage statistics database and migrates older copies of it to the current
 * schema. The constructor hands the name, the file name datausage.db, schema version 55 and the
 * static list of twelve table definitions to SimpleDatabaseDefinition. upgrade runs one
 * Refreshable through database.execute, and it applies, in ascending order, every numbered step
 * whose number is above oldVersion. A file at version 20 therefore gets steps 21 through 55. A
 * file below version 2 is instead dropped and rebuilt from the table list, and no other step runs
 * for it. The steps add columns, create tables and indexes, and in a few cases copy or rewrite
 * data, using the helpers tryExecSql and addColumn.
 */
package com.velledex.common.cache.impl;

import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.cache3.Refreshable;
import com.velledex.common.cachestats.CacheRowTotals;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorFilter;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.db.schema.TableDefinition;
import com.velledex.common.database.schema.DailyDomainStatisticTable;
import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.common.database.schema.LicenseTable;
import com.velledex.common.database.schema.MonthlyStatisticsTable;
import com.velledex.common.database.schema.NetworkAccessPointTable;
import com.velledex.common.database.schema.ProductsTable;
import com.velledex.common.database.schema.ResourceStatisticTable;
import com.velledex.common.database.schema.ResponseHashRequestTable;
import com.velledex.common.database.schema.ResponseHashTable;
import com.velledex.common.database.schema.ServerQuotaTrackingTable;
import com.velledex.common.database.schema.UserStatisticsTable;
import com.velledex.common.database.schema.WifiSessionCountTable;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.ResourceNames;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataUsageDatabase extends SimpleDatabaseDefinition
{
   /**
    * The static tables array is initialized before any instance is built, so it is already filled
    * when passed up here even though it is declared below. The version 55 matches the last guarded
    * step in upgrade, oldVersion < 55.
    */
   public DataUsageDatabase()
   {
      super( "DataUsage", "datausage.db", 55, tables );
   }

   /**
    * Order matters only to the version-2 step, which drops these tables one by one in this order.
    * The local arrays named tables in steps 9, 15 and 17 shadow this field and list just the
    * tables those steps create.
    */
   private static final TableDefinition[] tables =
   {
         new DomainStatisticTable(),
         new ResourceStatisticTable(),
         new DailyDomainStatisticTable(),
         new ResponseHashTable(),
         new ResponseHashRequestTable(),
         new UserStatisticsTable(),
         new MonthlyStatisticsTable(),
         new ProductsTable(),
         new LicenseTable(),
         new WifiSessionCountTable(),
         new ServerQuotaTrackingTable(),
         new NetworkAccessPointTable()
   };

   /**
    * Each block is guarded by oldVersion < N with no else, so steps run cumulatively and in source
    * order. Later steps depend on earlier ones: step 41 alters wifi_session_count, which step 35
    * creates, and steps 25 and later alter licenses, which step 24 creates. A new step must go
    * after the existing ones and use the next number.
    */
   @Override
   public void upgrade( final Database database, final int oldVersion, final int newVersion ) throws SQLException
   {
      // All steps run inside this single refresh call. Any SQLException that a step does not catch
      // leaves refresh and goes back to database.execute, and no later step runs.
      database.execute( new Refreshable()
      {
         @Override
         public final void refresh() throws SQLException
         {
            // Files older than version 2 are not migrated step by step. Every known table is
            // dropped and then recreated.
            if( oldVersion < 2 )
            {
               LOGGER.warn( "Applying DB version 2 upgrade" );

               // drop old tables and create new ones
               for( TableDefinition tableDefinition: tables )
               {
                  try
                  {
                     // "if exists" keeps the drop from failing on a table that an old file never
                     // had. Some of the twelve tables only appear in later steps, so that case is
                     // expected here.
                     database.execSql( "drop table if exists " + tableDefinition.getTableName() );
                  }
                  catch( SQLException e )
                  {
                     // The failing definition is logged before the exception is rethrown. The
                     // rethrow ends the loop, so the remaining tables are not dropped and
                     // createTables is not reached.
                     LOGGER.error( "Error executing statement: " + tableDefinition.toString(), e );
                     throw e;
                  }
               }

               // Create tables; they are already at the current version
               createTables( database );
               // Leaves refresh so none of the steps from 3 on run against the tables just
               // created.
               return;
            }

            // Step 3 rewrites resource_name in resource_statistic, one row at a time. Each value
            // is trimmed, lower-cased, passed through ResourceNames.normalize and then
            // ResourceNames.encode, and the result is written back under the same _id.
            if( oldVersion < 3 )
            {
               LOGGER.warn( "Applying DB version 3 upgrade" );

               try
               {
                  // Every row is read, because no condition, grouping, order or limit is given.
                  // Only _id and resource_name are fetched, since the filter reads nothing else.
                  database.queryCursor( "resource_statistic",
                        new String[] { "_id", "resource_name" },
                        QueryDefaults.NO_CONDITION,
                        QueryDefaults.NO_COND_ARGS,
                        QueryDefaults.NO_GROUP_BY,
                        QueryDefaults.NO_HAVING,
                        QueryDefaults.NO_ORDER_BY,
                        QueryDefaults.NO_LIMIT,
                        new CursorFilter()
                        {
                           @Override
                           public boolean accept( Database database, RowCursor cursor ) throws SQLException
                           {
                              // This database parameter shadows the outer one. The update below
                              // goes through whichever Database instance queryCursor passes to the
                              // filter.
                              final long id = cursor.getLong( "_id" );
                              final String resourceName = cursor.getString( "resource_name" );

                              final BindValues bindValues = new BindValues();
                              // The assert only checks when assertions are enabled. Otherwise a
                              // null name fails at trim() with a NullPointerException.
                              assert resourceName != null;
                              // For example, " Foo.COM/x " becomes "foo.com/x" before normalize
                              // and encode are applied. Trimming and lower-casing first means
                              // names differing only in case or surrounding spaces reach normalize
                              // as the same string.
                              bindValues.put( "resource_name", ResourceNames.encode( ResourceNames.normalize( resourceName.trim().toLowerCase() ) ) );

                              // The update is keyed on the row's own _id, so it should touch
                              // exactly one row. Any other count is only logged, and processing
                              // continues with the next row.
                              if( database.update( "resource_statistic",
                                                   bindValues,
                                                   "_id=?",
                                                   new String[] { String.valueOf( id ) } ) != 1 )
                              {
                                 LOGGER.warn( "Error updating resource: id=" + id + " resource=" + resourceName );
                              }

                              // Returns true for every row, including rows whose update count was
                              // wrong.
                              return true;
                           }
                        } );
               }
               catch( Throwable e )
               {
                  // Catching Throwable means any failure in this step, including a
                  // NullPointerException from the filter if it reaches here, is only logged. Step
                  // 4 and the later steps still run.
                  LOGGER.error( "Error normalizing resources in resource_statistic", e );
               }
            }

            // Steps 4 through 24 call execSql directly. A statement that fails, such as adding a
            // column that already exists, throws out of refresh and stops the whole upgrade at
            // that point.
            if( oldVersion < 4 )
            {
               LOGGER.warn( "Applying DB version 4 upgrade" );

               // Add a column for storing the # bytes read from the cache
               database.execSql( "alter table domain_statistic add column bytes_in_from_cache integer not null default(0)" );
            }

            if( oldVersion < 5 )
            {
               LOGGER.warn( "Applying DB version 5 upgrade" );

               // Create an index on requests_cachable
               database.execSql( "create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)" );
            }

            if( oldVersion < 6 )
            {
               LOGGER.warn( "Applying DB version 6 upgrade" );

               // add a column for storing connection type
               database.execSql( "alter table daily_domain_statistic add column connection_type integer null" );

               // Create an index on connection_type
               database.execSql( "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)" );
            }

            if( oldVersion < 7 )
            {
               LOGGER.warn( "Applying DB version 7 upgrade" );

               // add a column for storing the # chunked encoding responses that we processed
               database.execSql( "alter table domain_statistic add column responses_chunked_processed integer null" );

               // add a column for storing the # chunked bytes from the network that we processed
               database.execSql( "alter table domain_statistic add column bytes_in_from_network_chunked_processed integer null" );
            }

            if( oldVersion < 8 )
            {
               LOGGER.warn( "Applying DB version 8 upgrade" );

               // Add columns for storing the number and duration of open connections
               database.execSql( "alter table domain_statistic add column open_connections_count integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column open_connections_duration integer not null default(0)" );
            }

            if( oldVersion < 9 )
            {
               LOGGER.warn( "Applying DB version 9 upgrade" );

               // Only the two response-hash tables are created here. This local array hides the
               // static field of the same name for the rest of this block.
               final TableDefinition[] tables =
               {
                     new ResponseHashTable(),
                     new ResponseHashRequestTable()
               };

               for( TableDefinition definition: tables )
               {
                  // Create any tables that this release depends on
                  database.execSql( definition.toString() );

                  // Create indexes for this update
                  if( definition.getIndexes() != null )
                  {
                     for( String index: definition.getIndexes() )
                     {
                        database.execSql( index );
                     }
                  }
               }
            }

            if( oldVersion < 10 )
            {
               LOGGER.warn( "Applying DB version 10 upgrade" );

               // Add columns
               database.execSql( "alter table domain_statistic add column create_date integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column update_date integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column post_to_mmc_date integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_bytes_in_total integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_bytes_in_cachable integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_bytes_out_total integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_bytes_out_cachable integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_bytes_out_from_cache integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_bytes_in_from_cache integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_requests_total integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_requests_cachable integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_responses_chunked_processed integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_bytes_in_from_network_chunked_processed integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_open_connections_count integer not null default(0)" );

               database.execSql( "alter table domain_statistic add column last_post_open_connections_duration integer not null default(0)" );

               // Create an index on update_date
               database.execSql( "create index idx_domain_statistic_update_date on domain_statistic(update_date)" );
            }

            if( oldVersion < 11 )
            {
               LOGGER.warn( "Applying DB version 11 upgrade" );

               // Add columns
               database.execSql( "alter table domain_statistic add column connection_sub_type text NOT NULL DEFAULT \"\"" );
            }

            if( oldVersion < 12 )
            {
               LOGGER.warn( "Applying DB version 12 upgrade" );

               // Add columns
               database.execSql( "alter table domain_statistic add column stat_source_name text " );
            }

            if( oldVersion < 13 )
            {
               LOGGER.warn( "Applying DB version 13 upgrade" );

               // Add columns
               database.execSql( "alter table domain_statistic add column requests_served_from_cache integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_requests_served_from_cache integer not null default(0)" );
            }

            if( oldVersion < 14 )
            {
               LOGGER.warn( "Applying DB version 14 upgrade" );

               // Add columns
               database.execSql( "alter table domain_statistic add column is_domain_cached integer not null default(0)" );
            }

            if( oldVersion < 15 )
            {
               LOGGER.warn( "Applying DB version 15 upgrade" );

               // Creates user_statistics. Steps 18, 19, 21 and later add columns to this table, so
               // it must exist before they run.
               final TableDefinition[] tables =
               {
                     new UserStatisticsTable()
               };

               for( TableDefinition table: tables )
               {
                  final String create = table.toString();

                  // create table
                  database.execSql( create );

                  // Create indexes if any
                  if( table.getIndexes() != null )
                  {
                     for( String index: table.getIndexes() )
                     {
                        database.execSql( index );
                     }
                  }
               }
            }

            if( oldVersion < 16 )
            {
               LOGGER.warn( "Applying DB version 16 upgrade" );

               // Add columns
               database.execSql( "alter table domain_statistic add column operating_mode text not null default('PROXY')" );
               database.execSql( "alter table domain_statistic add column duration_millis integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column duration_millis_from_cache integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_duration_millis integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_duration_millis_from_cache integer not null default(0)" );
            }

            if( oldVersion < 17 )
            {
               LOGGER.warn( "Applying DB version 17 upgrade" );

               // Creates monthly_statistics. It gets the same create-then-indexes treatment as
               // step 15, and later steps extend it alongside user_statistics.
               final TableDefinition[] tables =
               {
                     new MonthlyStatisticsTable()
               };

               for( TableDefinition table: tables )
               {
                  final String create = table.toString();

                  // create table
                  database.execSql( create );

                  // Create indexes if any
                  if( table.getIndexes() != null )
                  {
                     for( String index: table.getIndexes() )
                     {
                        database.execSql( index );
                     }
                  }
               }
            }

            if( oldVersion < 18 )
            {
               LOGGER.warn( "Applying DB version 18 upgrade" );

               // Add columns to the domain_statistic table
               database.execSql( "alter table domain_statistic add column original_content_length_from_network integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column compressed_content_length_from_network integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column compressed_requests_total integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column compressed_requests_larger_than_original integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_original_content_length_from_network integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_compressed_content_length_from_network integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_compressed_requests_total integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_compressed_requests_larger_than_original integer not null default(0)" );

               // Add columns to the user_statistics table
               database.execSql( "alter table user_statistics add column original_content_length_from_network integer not null default(0)" );
               database.execSql( "alter table user_statistics add column compressed_content_length_from_network integer not null default(0)" );

               // Add columns to the monthly_statistics table
               database.execSql( "alter table monthly_statistics add column original_content_length_from_network integer not null default(0)" );
               database.execSql( "alter table monthly_statistics add column compressed_content_length_from_network integer not null default(0)" );
            }

            if( oldVersion < 19 )
            {
               LOGGER.warn( "Applying DB version 19 upgrade" );

               // Add columns to the user_statistics table
               database.execSql( "alter table user_statistics add column bytes_in_encrypted integer not null default(0)" );
               database.execSql( "alter table user_statistics add column bytes_out_encrypted integer not null default(0)" );
               database.execSql( "alter table user_statistics add column bytes_in_non_encrypted integer not null default(0)" );
               database.execSql( "alter table user_statistics add column bytes_out_non_encrypted integer not null default(0)" );

               // Add columns to the monthly_statistics table
               database.execSql( "alter table monthly_statistics add column bytes_in_encrypted integer not null default(0)" );
               database.execSql( "alter table monthly_statistics add column bytes_out_encrypted integer not null default(0)" );
               database.execSql( "alter table monthly_statistics add column bytes_in_non_encrypted integer not null default(0)" );
               database.execSql( "alter table monthly_statistics add column bytes_out_non_encrypted integer not null default(0)" );
            }

            if( oldVersion < 20 )
            {
               LOGGER.warn( "Applying DB version 20 upgrade" );

               // Add the optimization level information
               database.execSql( "alter table domain_statistic add column optimization_level integer not null default(0)" );
            }

            if( oldVersion < 21 )
            {
               LOGGER.warn( "Applying DB version 21 upgrade" );

               // Add the optimization level and server region information
               database.execSql( "alter table user_statistics add column optimization_level integer not null default(0)" );
               database.execSql( "alter table user_statistics add column server_region_host text not null default('')" );
               database.execSql( "alter table user_statistics add column server_region_port integer not null default(0)" );
               database.execSql( "alter table monthly_statistics add column optimization_level integer not null default(0)" );
               database.execSql( "alter table monthly_statistics add column server_region_host text not null default('')" );
               database.execSql( "alter table monthly_statistics add column server_region_port integer not null default(0)" );
            }

            if( oldVersion < 22 )
            {
               LOGGER.warn( "Applying DB version 22 upgrade" );

               // Add the server region information
               database.execSql( "alter table domain_statistic add column server_region_host text not null default('')" );
               database.execSql( "alter table domain_statistic add column server_region_port integer not null default(0)" );
            }

            if( oldVersion < 23 )
            {
               LOGGER.warn( "Applying DB version 23 upgrade" );

               // Add columns
               database.execSql( "alter table domain_statistic add column bytes_out_encrypted integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column bytes_in_encrypted integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column bytes_out_non_encrypted integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column bytes_in_non_encrypted integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_bytes_out_encrypted integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_bytes_in_encrypted integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_bytes_out_non_encrypted integer not null default(0)" );
               database.execSql( "alter table domain_statistic add column last_post_bytes_in_non_encrypted integer not null default(0)" );
            }

            if( oldVersion < 24 )
            {
               LOGGER.warn( "Applying DB version 24 upgrade" );

               // Products and licenses are both built before either create statement runs.
               // Products is created and indexed first, then licenses. A failure in either throws
               // out of refresh.
               final TableDefinition productTableDefinition = new ProductsTable();
               final TableDefinition licenseTableDefinition = new LicenseTable();

               // create Products table
               final String createProductsTable = productTableDefinition.toString();
               final String createLicensesTable = licenseTableDefinition.toString();
               // create table
               database.execSql( createProductsTable );

               // Create indexes if any
               if( productTableDefinition.getIndexes() != null )
               {
                  for( String index: productTableDefinition.getIndexes() )
                  {
                     database.execSql( index );
                  }
               }
               // create table
               database.execSql( createLicensesTable );

               // Create indexes if any
               if( licenseTableDefinition.getIndexes() != null )
               {
                  for( String index: licenseTableDefinition.getIndexes() )
                  {
                     database.execSql( index );
                  }
               }
            }

            if( oldVersion < 25 )
            {
               LOGGER.warn( "Applying DB version 25 upgrade" );

               // Add column for available for purchase
               tryExecSql( database, "alter table licenses add column available_for_purchase integer not null default(0)" );

            }

            if( oldVersion < 26 )
            {
               LOGGER.warn( "Applying DB version 26 upgrade" );

               // domain_statistic
               tryExecSql( database, "alter table domain_statistic add column requests_throttled integer not null default(0)" );
               tryExecSql( database, "alter table domain_statistic add column video_savings integer not null default(0)" );
               tryExecSql( database, "alter table domain_statistic add column last_post_requests_throttled integer not null default(0)" );
               tryExecSql( database, "alter table domain_statistic add column last_post_video_savings integer not null default(0)" );

               // user_statistics
               tryExecSql( database, "alter table user_statistics add column requests_throttled integer not null default(0)" );
               tryExecSql( database, "alter table user_statistics add column video_savings integer not null default(0)" );

               // monthly_statistics
               tryExecSql( database, "alter table monthly_statistics add column requests_throttled integer not null default(0)" );
               tryExecSql( database, "alter table monthly_statistics add column video_savings integer not null default(0)" );

            }

            if( oldVersion < 27 )
            {
               LOGGER.warn( "Applying DB version 27 upgrade" );

               // add video throttle rate to all tables
               tryExecSql( database, "alter table domain_statistic add column video_throttle_rate integer null" );
               tryExecSql( database, "alter table user_statistics add column video_throttle_rate integer null" );
               tryExecSql( database, "alter table monthly_statistics add column video_throttle_rate integer null" );
            }

            if( oldVersion < 28 )
            {
               LOGGER.warn( "Applying DB version 28 upgrade" );

               // add the billing method to the products table
               tryExecSql( database, "alter table products add column product_billing text not null default 'GOOGLE_PLAY_STORE'" );

            }

            if( oldVersion < 29 )
            {
               LOGGER.warn( "Applying DB version 29 upgrade" );

               // add connection type to monthly statistics table
               tryExecSql( database, "alter table monthly_statistics add column connection_type integer null" );
            }

            if( oldVersion < 30 )
            {
               LOGGER.warn( "Applying DB version 30 upgrade" );

               // add protection level to all tables
               tryExecSql( database, addColumn( "domain_statistic", "protection_level" ) + " integer not null default (0)" );
               tryExecSql( database, addColumn( "user_statistics", "protection_level" ) + " integer not null default (0)" );
               tryExecSql( database, addColumn( "monthly_statistics", "protection_level" ) + " integer not null default (0)" );
            }


            if( oldVersion < 31 )
            {
               LOGGER.warn( "Applying DB version 31 upgrade" );

               tryExecSql( database, addColumn( "user_statistics", "requests_total" ) + " integer not null default (0)" );
               tryExecSql( database, addColumn( "monthly_statistics", "requests_total" ) + " integer not null default (0)" );
            }

            if( oldVersion < 32 )
            {
               LOGGER.warn( "Applying DB version 32 upgrade" );

               // Nullable text with no default, so existing licenses rows hold NULL for
               // boku_service_id.
               tryExecSql( database, addColumn( "licenses", "boku_service_id" ) + " text null" );
            }

            if( oldVersion < 33 )
            {
               LOGGER.warn( "Applying DB version 33 upgrade" );

               // add product_billing to the license table, taking the default setting from the products table
               final ProductForClient defaultProductSettings =
               database.queryObject( "SELECT product_billing FROM products", new String[]{}, new ProductDao.ProductMapper(), true );

               final StringBuilder defaultString = new StringBuilder(" text not null");
               if( defaultProductSettings != null )
               {
                  // The enum's toString() is appended as written, with no quotes around it. If the
                  // stored method printed as GOOGLE_PLAY_STORE, the suffix becomes " text not null
                  // default GOOGLE_PLAY_STORE".
                  defaultString.append( " default "+defaultProductSettings.getProductBillingMethod().toString() );
               }
               final String productBillingColumn = addColumn( "licenses", "product_billing" );

               // With a product present, the statement reads "alter table licenses add column
               // product_billing text not null default GOOGLE_PLAY_STORE". Without one, it ends at
               // "text not null".
               tryExecSql( database, productBillingColumn + defaultString );
            }

            if( oldVersion < 34 )
            {
               LOGGER.warn( "Applying DB version 34 upgrade" );

               tryExecSql( database, addColumn( "user_statistics", "secured_wifi_session_count" ) + " integer not null default (0)" );
               tryExecSql( database, addColumn( "monthly_statistics", "secured_wifi_session_count" ) + " integer not null default (0)" );

               tryExecSql( database, addColumn( "user_statistics", "unsecured_wifi_session_count" ) + " integer not null default (0)" );
               tryExecSql( database, addColumn( "monthly_statistics", "unsecured_wifi_session_count" ) + " integer not null default (0)" );
            }

            if( oldVersion < 35 )
            {
               LOGGER.warn( "Applying DB version 35 upgrade" );

               // Step 35 builds wifi_session_count and fills it from user_statistics. Creating the
               // table and its indexes happens outside the try below, so a failure there throws
               // out of refresh. A failure in the copy is only logged.
               final TableDefinition wifiSessionCountTableDefinition = new WifiSessionCountTable();

               // create wifi_session_count table
               final String createWifiSessionCount = wifiSessionCountTableDefinition.toString();
               // create table
               database.execSql( createWifiSessionCount );

               // Create indexes if any
               if( wifiSessionCountTableDefinition.getIndexes() != null )
               {
                  for( String index: wifiSessionCountTableDefinition.getIndexes() )
                  {
                     database.execSql( index );
                  }
               }

               // copy data from user_statistics into wifi_session_count
               final String query = "SELECT * FROM user_statistics WHERE create_date>="
                                    + DomainUtils.offsetDate( new Date(), -1, null, null, null, null, null, null )
                                    + " ORDER BY create_date ASC";

               try
               {
                  // There are no bind arguments, because the date bound is concatenated into the
                  // SQL text. Each row is mapped to a CacheUsageView by
                  // UserStatisticsDao.StatisticRowMapper.
                  final List<CacheUsageView> oldData = database.queryList( query, null, new UserStatisticsDao.StatisticRowMapper() );

                  // now store the data into the new table
                  final Map<String, CacheRowTotals> totals = new LinkedHashMap<String, CacheRowTotals>();
                  for( final CacheUsageView row: oldData )
                  {
                     // The grouping key is the string form of the row date, so rows collapse into
                     // one total only when getCreateDate() renders identically. The same string is
                     // written to the date column of wifi_session_count.
                     final String key = row.getCreateDate() + "";
                     CacheRowTotals curTotal = totals.get( key );
                     // The first row seen for a key seeds a new total with its own counts and the
                     // ssid "unknown". Later rows with the same key only add to that total.
                     if( curTotal == null )
                     {
                        curTotal = new CacheRowTotals();
                        curTotal.ssid = "unknown";
                        // The casts to int keep only the low 32 bits of counts that do not fit in
                        // an int.
                        curTotal.unsecured_count = (int)row.getUnsecuredWifiSessionCount();
                        curTotal.secured_count = (int)row.getSecuredWifiSessionCount();
                        curTotal.date = row.getCreateDate();
                        totals.put( key, curTotal );
                     }
                     else
                     {
                        // For example, rows with keys A, A, B and secured counts 2, 3 and 1 give
                        // total A = 5 and total B = 1. That produces two inserted rows.
                        curTotal.addSecured( (int)row.getSecuredWifiSessionCount() );
                        curTotal.addUnsecured( (int)row.getUnsecuredWifiSessionCount() );
                     }
                  }

                  // Save changes for each row now
                  for( final String key: totals.keySet() )
                  {
                     final CacheRowTotals total = totals.get( key );

                     final BindValues countValues = new BindValues();
                     // The date column receives the grouping key itself, which is the string form
                     // of the row's create date, not a numeric value.
                     countValues.put( "date", key );
                     countValues.put( "unsecured_count", Integer.valueOf( total.unsecured_count ) );
                     countValues.put( "secured_count", Integer.valueOf( total.secured_count ) );
                     countValues.put( "ssid", total.ssid );

                     // Each distinct key produces one insert. An insert failure throws
                     // SQLException and jumps to the catch below, so keys after it are not
                     // written.
                     database.insert( "wifi_session_count", countValues );
                  }
               }
               catch( SQLException ex )
               {
                  // Only SQLException is caught here. The copy is logged and abandoned, and the
                  // upgrade continues with step 36.
                  LOGGER.error( "error inserting secure/unsecure wifi session values from"
                                + "user_statistics into.wifi_session_count",
                                ex );
               }
            }

            if( oldVersion < 36 )
            {
               LOGGER.warn( "Applying DB version 36 upgrade" );
               final ServerQuotaTrackingTable table = new ServerQuotaTrackingTable();

               // Unlike steps 35 and 42, which create their tables inline, this step delegates
               // creation of server quota tracking to createTable.
               createTable( database, table );
            }

            if( oldVersion < 38 )
            {
               LOGGER.warn( "Applying DB version 38 upgrade" );

               // add a column to store the last time an attempt to send usage was made
               tryExecSql( database, addColumn( "domain_statistic", "attempt_post_to_mmc_date" ) + " integer not null default (0)" );
            }

            if( oldVersion < 39 )
            {
               LOGGER.warn( "Applying DB version 39 upgrade" );

               // Both license columns are nullable, so existing rows hold NULL for promo_text_1
               // and display_sequence.
               tryExecSql( database, addColumn( "licenses", "promo_text_1" ) + " text null" );
               tryExecSql( database, addColumn( "licenses", "display_sequence" ) + " integer null" );
            }

            if( oldVersion < 40 )
            {
               LOGGER.warn( "Applying DB version 40 upgrade" );

               // add a column for forwarded requests total
               tryExecSql( database, addColumn( "domain_statistic", "forwarded_requests_total" ) + " integer default 0 not null" );

               // add a column for last post forwarded requests total
               tryExecSql( database, addColumn( "domain_statistic", "last_post_forwarded_requests_total" ) + " integer default 0 not null" );

               //copy data from compressed_requests_total into forwarded_requests_total
               database.execSql("update domain_statistic set forwarded_requests_total=compressed_requests_total");

               //copy data from last_post_compressed_requests_total into last_post_forwarded_requests_total
               database.execSql("update domain_statistic set last_post_forwarded_requests_total=last_post_compressed_requests_total");


               //reset compressed requests to 0
               database.execSql("update domain_statistic set compressed_requests_total=0");

               //reset last_post_compressed requests to 0
               database.execSql("update domain_statistic set last_post_compressed_requests_total=0");

            }

            if( oldVersion < 41 )
            {
               LOGGER.warn( "Applying DB version 41 upgrade" );

               // add a column for posted to mmc
               database.execSql( "alter table wifi_session_count add column posted_to_mmc integer default 0 not null" );
               // add a column for attempt post to mmc date
               database.execSql( "alter table wifi_session_count add column attempt_post_to_mmc_date integer default 0 not null" );
            }

            if( oldVersion < 42 )
            {
               LOGGER.warn( "Applying DB version 42 upgrade" );

               // Step 42 creates the network access point table and its indexes with direct
               // execSql calls. It then links domain_statistic rows to it through a new column.
               final NetworkAccessPointTable networkAccessPointTableDefinition = new NetworkAccessPointTable();

               // create network access point table
               final String createNetworkAccessPointTable = networkAccessPointTableDefinition.toString();
               database.execSql( createNetworkAccessPointTable );

               // Create indexes if any
               if( networkAccessPointTableDefinition.getIndexes() != null )
               {
                  for( final String index : networkAccessPointTableDefinition.getIndexes() )
                  {
                     database.execSql( index );
                  }
               }

               // add a column to store the network access point
               tryExecSql( database, addColumn( "domain_statistic", "network_access_point_id" ) + " integer not null default (0)" );
            }

            if( oldVersion < 43 )
            {
               LOGGER.warn("Applying DB version 43 upgrade");

               tryExecSql(database, addColumn("domain_statistic", "doubletapped_connections") + " integer not null default (0)");
            }

            if( oldVersion < 44 )
            {
               LOGGER.warn("Applying DB version 44 upgrade");

               tryExecSql(database, addColumn("domain_statistic", "last_post_doubletapped_connections") + " integer not null default (0)");
            }

            if( oldVersion < 45 )
            {
               LOGGER.warn("Applying DB version 45 upgrade");

               // add counts for protected boosted and unprotected boosted
               tryExecSql(database, addColumn("wifi_session_count", "protected_boosted_count") + " integer not null default (0)");
               tryExecSql(database, addColumn("wifi_session_count", "unprotected_boosted_count") + " integer not null default (0)");
               tryExecSql(database, addColumn("wifi_session_count", "boosted_session_state") + " integer not null default (0)");
            }

            if( oldVersion < 46 )
            {
               LOGGER.warn("Applying DB version 46 upgrade");

               tryExecSql(database, addColumn("domain_statistic", "active_network") + " integer not null default (0)");
               tryExecSql(database, addColumn("domain_statistic", "doubletap_winners") + " integer not null default (0)");
               tryExecSql(database, addColumn("user_statistics", "active_network") + " integer not null default (0)");
               tryExecSql(database, addColumn("user_statistics", "doubletap_winners") + " integer not null default (0)");
               tryExecSql(database, addColumn("monthly_statistics", "active_network") + " integer not null default (0)");
               tryExecSql(database, addColumn("monthly_statistics", "doubletap_winners") + " integer not null default (0)");
            }

            if( oldVersion < 47)
            {
               LOGGER.warn("Applying DB version 47 upgrade");

               tryExecSql(database, addColumn("domain_statistic", "last_post_doubletap_winners") + " integer not null default (0)");
            }

            if( oldVersion < 48 )
            {
               LOGGER.warn("Applying DB version 48 upgrade");

               tryExecSql(database, addColumn("domain_statistic", "signal_level") + " integer not null default (0)");
            }

            if( oldVersion < 49 )
            {
               LOGGER.warn("Applying DB version 49 upgrade");

               tryExecSql(database, addColumn("domain_statistic", "bond_mode") + " integer not null default (0)");
               tryExecSql(database, addColumn("domain_statistic", "lb_threshold_diff") + " integer not null default (0)");
               tryExecSql(database, addColumn("domain_statistic", "last_post_lb_threshold_diff") + " integer not null default (0)");
               tryExecSql(database, addColumn("domain_statistic", "connections") + " integer not null default (0)");
               tryExecSql(database, addColumn("domain_statistic", "last_post_connections") + " integer not null default (0)");
               tryExecSql(database, addColumn("domain_statistic", "dt_switches") + " integer not null default (0)");
               tryExecSql(database, addColumn("domain_statistic", "last_post_dt_switches") + " integer not null default (0)");


            }

            if( oldVersion < 50 )
            {
               LOGGER.warn("Applying DB version 50 upgrade");

               tryExecSql(database, addColumn("licenses", "provider_enabled") + " integer null");
               // doubletapped_connections was already added in step 43. On a file that ran step
               // 43, this statement fails with a duplicate-column error, which tryExecSql logs
               // only as a warning.
               tryExecSql(database, addColumn("domain_statistic", "doubletapped_connections") + " integer not null default (0)");
            }

            if( oldVersion < 51 )
            {
               LOGGER.warn("Applying DB version 51 upgrade");

               // Each license column added in steps 51 to 53 is nullable with no default, so
               // existing licenses rows hold NULL.
               tryExecSql(database, "alter table licenses add column trial_period_ms integer null");
            }

            if( oldVersion < 52) {
               LOGGER.warn("Applying DB version 52 upgrade");

               tryExecSql(database, "alter table licenses add column mmc_purchase_report integer null");
            }

            if( oldVersion < 53 )
            {
               LOGGER.warn("Applying DB version 53 upgrade");

               tryExecSql(database, "alter table licenses add column last_provider_expiration integer null");
            }

            if( oldVersion < 54 )
            {
               LOGGER.warn( "Applying DB version 54 upgrade" );

               // The index is created with direct execSql and no "if not exists". If an index with
               // this name already exists, the error throws out of refresh.
               database.execSql("create index idx_domain_statistic_bytes_in_from_cache on domain_statistic(bytes_in_from_cache)");
            }

            if( oldVersion < 55 )
            {
               LOGGER.warn( "Applying DB version 55 upgrade" );

               // Step 55 reissues columns from steps 44 through 47. Where a column is missing it
               // is added, and where it exists tryExecSql logs the duplicate-column error as a
               // warning and moves on.
               tryExecSql(database, addColumn("domain_statistic", "last_post_doubletapped_connections") + " integer not null default (0)" );
               tryExecSql(database, addColumn("domain_statistic", "active_network") + " integer not null default (0)"  );
               tryExecSql(database, addColumn("domain_statistic", "doubletap_winners") + " integer not null default (0)"  );

               tryExecSql(database, addColumn("user_statistics", "active_network") + " integer not null default (0)"  );
               tryExecSql(database, addColumn("user_statistics", "doubletap_winners") + " integer not null default (0)"  );

               tryExecSql(database, addColumn("monthly_statistics", "active_network") + " integer not null default (0)"  );
               tryExecSql(database, addColumn("monthly_statistics", "doubletap_winners") + " integer not null default (0)"  );

               tryExecSql(database, addColumn("wifi_session_count", "protected_boosted_count") + " integer not null default (0)" );
               tryExecSql(database, addColumn("wifi_session_count", "unprotected_boosted_count") + " integer not null default (0)" );
               tryExecSql(database, addColumn("wifi_session_count", "boosted_session_state") + " integer not null default (0)" );
            }
         }
      } );
   }

   // Executes the statement and logs any failure instead of throwing; an already existing column is only a warning
   private static void tryExecSql( Database database, String sql )
   {
      try
      {
         database.execSql( sql );
      }
      catch( SQLException e )
      {
         // A null message skips the duplicate check and goes to the error log. Lower-casing the
         // message lets "Duplicate column" match in any letter case.
         if( e.getMessage() != null && e.getMessage().toLowerCase().contains( "duplicate column" ) )
         {
            LOGGER.warn( "{} {}", e.getMessage(), sql );
            return;
         }
         // Any other SQLException is logged with the statement and not rethrown, so the calling
         // step carries on. Exceptions that are not SQLException are not caught here.
         LOGGER.error( "Error executing the following statement: " + sql, e );
      }
   }

   /**
    * Builds only the statement prefix; the caller appends the type and constraints. For example,
    * ("licenses", "promo_text_1") plus " text null" gives "alter table licenses add column
    * promo_text_1 text null".
    */
   private static String addColumn( String tableName, String columnName )
   {
      return "alter table " + tableName + " add column " + columnName;
   }
}
